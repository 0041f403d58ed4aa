package cloud.torviria.sayedmetwally;

/**
 * Receives a live stream's info for the track info dialog. A stream whose info cannot be read is
 * remembered, so it is not asked again, and its dialog opens without stream info.
 */
class StreamInfoCallback implements TrackInfoTask.Callback {

    private final Podcast25887 activity;
    private final AudioItem item;

    StreamInfoCallback(Podcast25887 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public void onTrackInfoFailed() {
        activity.lastBadHtml = item.file;
        activity.showTrackInfo(item, StreamInfo.empty());
    }
}
