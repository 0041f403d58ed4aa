package cloud.torviria.sayedmetwally;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Checks that a bundled asset can be read. Assets have no stream info, so success gives
 * StreamInfo.empty().
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    /** params[0] is the asset's descriptor, which is closed here. Null when it cannot be read. */
    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor descriptor = params[0];
        try {
            long length;
            try {
                length = descriptor.getLength();
                if (length == AssetFileDescriptor.UNKNOWN_LENGTH) {
                    length = descriptor.getParcelFileDescriptor().getStatSize();
                }
            } finally {
                descriptor.close();
            }
            return length >= 0 ? StreamInfo.empty() : null;
        } catch (IOException ex) {
            return null;
        }
    }
}
