/*
 * Stand-in for the part of Android that Robolectric leaves out when it runs this app: it creates
 * the app's services when the app starts or binds them, hands their binders to bindService,
 * delivers started intents (also those sent through PendingIntents), stops services that stop
 * themselves, starts the app's activities as the app asks and idles the loopers. It also stands
 * in for the device's audio decoder: ShadowMediaPlayer is told each data source's length from the
 * file size (32 kbit/s), for episode files of the podcast host and for downloaded files.
 */
package cloud.torviria.sayedmetwally;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public final class AppHost {

    /** The services the app binds, and the actions it binds them with; they live as long as the host. */
    private static final Class<?>[] BOUND = {AudioService.class, AudioCacheService.class};
    private static final String[][] BIND_ACTIONS = {
            {"cloud.torviria.sayedmetwally.audio.action.START", "cloud.torviria.sayedmetwally.audio.action.PLAY"},
            {"cloud.torviria.sayedmetwally.AudioCache.action.START"}};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, Service> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Intents for activities outside the app (share, settings), in the order they were started. */
    public final List<Intent> outsideIntents = new ArrayList<>();
    private int startId;

    public AppHost(PodcastHost podcastHost) {
        // A new process: the app's static state starts empty.
        ReflectionHelpers.setStaticField(Podcast25887_PlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(AudioService.class, "playlists").clear();
        // A device's shared storage is mounted; Robolectric starts with it removed.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            String source = ReflectionHelpers.getField(dataSource, "dataSource");
            File file = source.startsWith(PodcastHost.BASE_URL) ? podcastHost.file(source) : new File(source);
            return file.isFile() ? new ShadowMediaPlayer.MediaInfo((int) (file.length() / 4), 0) : null;
        });
        for (int i = 0; i < BOUND.length; i++) {
            Service service = create(BOUND[i].getName(), new Intent(app, BOUND[i]));
            for (String action : BIND_ACTIONS[i]) {
                Intent intent = new Intent(action, null, app, BOUND[i]);
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, BOUND[i]), service.onBind(intent));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        return (T) services.get(type.getName());
    }

    private Service create(String name, Intent intent) {
        try {
            Service service = (Service) Robolectric.buildService(
                    Class.forName(name).asSubclass(Service.class), intent).create().get();
            services.put(name, service);
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches an activity of the app, as the launcher or another activity would. */
    public <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<? extends Activity> top = top();
        if (top != null) {
            top.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        if (top != null) {
            top.stop();
        }
        pump();
        return controller.get();
    }

    public Activity current() {
        ActivityController<? extends Activity> top = top();
        return top != null ? top.get() : null;
    }

    /** The back key: the current activity goes, the one below comes back. */
    public void back() {
        current().onBackPressed();
        pump();
    }

    /** The app's process ends: activities stop and go, then the services. */
    public void shutDown() {
        while (top() != null) {
            ActivityController<? extends Activity> top = activities.remove(activities.size() - 1);
            top.pause().stop().destroy();
            pump();
        }
        // Work the app started (a playlist save, say) ends before the process does.
        waitFor(() -> services.size() == BOUND.length, 5000);
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        pump();
    }

    private ActivityController<? extends Activity> top() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1);
    }

    /** Delivers what the app asked for until nothing more is pending on the main thread. */
    public void pump() {
        for (int round = 0; round < 100; round++) {
            boolean work = false;
            for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; work = true) {
                // A service that stopped itself before this start is gone first, as on a device;
                // otherwise the stop would be taken for one after it and end this start's work.
                reapStoppedServices();
                String name = intent.getComponent().getClassName();
                Service service = services.containsKey(name) ? services.get(name) : create(name, intent);
                // A stopSelf(id) the service made before this start was for an earlier start: it
                // must not stop the service now that a later one is delivered.
                ReflectionHelpers.setField(shadowOf(service), "stopSelfId", -1);
                ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
                lastStartIds.put(name, ++startId);
                service.onStartCommand(intent, 0, startId);
            }
            for (Intent intent; (intent = shadowApp.getNextStartedActivity()) != null; work = true) {
                ComponentName component = intent.getComponent();
                if (component != null && component.getPackageName().equals(app.getPackageName())) {
                    try {
                        launch(Class.forName(component.getClassName()).asSubclass(Activity.class), intent);
                    } catch (ClassNotFoundException e) {
                        throw new IllegalStateException(e);
                    }
                } else {
                    outsideIntents.add(intent);
                }
            }
            ActivityController<? extends Activity> top = top();
            if (top != null && top.get().isFinishing()) {
                activities.remove(activities.size() - 1);
                top.pause();
                ActivityController<? extends Activity> below = top();
                if (below != null) {
                    below.restart().start().resume();
                }
                top.stop().destroy();
                work = true;
            }
            reapStoppedServices();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                work = true;
            }
            if (!work) {
                return;
            }
        }
    }

    private void reapStoppedServices() {
        for (Map.Entry<String, Service> entry : new ArrayList<>(services.entrySet())) {
            if (entry.getValue() instanceof AudioService || entry.getValue() instanceof AudioCacheService) {
                continue;
            }
            ShadowService shadow = shadowOf(entry.getValue());
            if (shadow.isStoppedBySelf()) {
                int id = shadow.getStopSelfId();
                if (id == -1 || id == lastStartIds.get(entry.getKey())) {
                    services.remove(entry.getKey());
                    entry.getValue().onDestroy();
                } else {
                    ReflectionHelpers.setField(shadow, "selfStopped", false);
                }
            }
        }
    }

    /** Pumps until the condition holds; background work (feeds, downloads) runs meanwhile. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lays the screen out as a 480x800 display would, so that its rows exist. */
    public static View layOut(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return root;
    }

    /** The rows the list shows: title, description and status text of each, joined by " | ". */
    public static List<String> rows(Activity activity) {
        layOut(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(text(row, R.id.episode_title) + " | " + text(row, R.id.episode_description)
                    + " | " + text(row, R.id.episode_status));
        }
        return rows;
    }

    public static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view instanceof TextView && view.getVisibility() == View.VISIBLE
                ? ((TextView) view).getText().toString() : "";
    }

    /** The long-press menu of a view, built as Android builds it. */
    public static ContextMenu contextMenu(Activity activity, View view) {
        try {
            ContextMenu menu = ReflectionHelpers.callConstructor(
                    Class.forName("com.android.internal.view.menu.ContextMenuBuilder").asSubclass(ContextMenu.class),
                    ClassParameter.from(Context.class, activity));
            view.createContextMenu(menu);
            return menu;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Long-presses row n (0-based) of the list and picks the item with that title. */
    public boolean contextItem(Activity activity, int row, String title) {
        layOut(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ContextMenu menu = contextMenu(activity, list.findViewHolderForAdapterPosition(row).itemView);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                activity.onContextItemSelected(menu.getItem(i));
                pump();
                return true;
            }
        }
        return false;
    }

    /** Picks a visible item of the toolbar's options menu. */
    public boolean menuItem(Activity activity, int id) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Opening the overflow prepares the menu, as a tap on its button does.
        toolbar.showOverflowMenu();
        pump();
        android.view.MenuItem item = toolbar.getMenu().findItem(id);
        if (item == null || !item.isVisible()) {
            return false;
        }
        toolbar.getMenu().performIdentifierAction(id, 0);
        pump();
        return true;
    }

    /** Taps a view of the current screen. */
    public void click(int id) {
        current().findViewById(id).performClick();
        pump();
    }
}
