package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The host's part of running the app under Robolectric 4.18.1: what Android's system does for an
 * app and Robolectric leaves to its caller. It starts the activities and services the app asks
 * for (with their lifecycles and results), binds the music service, runs the main looper and the
 * clock, and reads what the screen shows. No screen, class or layout of the app lives here.
 */
public final class Host {

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final Map<ActivityController<? extends Activity>, Activity> requesters = new HashMap<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<Intent> outside = new ArrayList<>();
    private static final List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The exceptions no thread caught since prepare(): each would have ended the app on Android. */
    public static List<Throwable> crashes() {
        return crashes;
    }

    /** The device the app runs on: Bluetooth LE present, the music service bindable, media playable. */
    public static void prepare() {
        // On Android an exception that no thread catches ends the app: kept here for the test.
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            e.printStackTrace();
            crashes.add(e);
        });
        stack.clear();
        outside.clear();
        requesters.clear();
        services.clear();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // As on Android, each activity has its own base context whose outer context is the activity
        // (RegisteredReceiver hands it to the receivers the activity registers).
        System.setProperty("robolectric.createActivityContexts", "true");
        // Display frames come as time passes, as vsync does, not at once: an endless animation
        // then cannot run the clock on while the looper idles.
        ShadowChoreographer.setPaused(true);
        // The media framework's part: MediaPlayer learns each source's play time from its file,
        // and a player with no source yet answers getDuration with 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(wavMillis(source), 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            try {
                Field info = ShadowMediaPlayer.class.getDeclaredField("mediaInfo");
                info.setAccessible(true);
                info.set(shadow, new ShadowMediaPlayer.MediaInfo(0, 0));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        bind("com.quamevio.dair.activity.PlayService");
    }

    /** The play time of the WAV file (URL or path) behind a data source: data size / byte rate. */
    private static int wavMillis(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String path = (String) field.get(source);
            URLConnection file = (path.contains("://") ? new URL(path) : new File(path).toURI().toURL()).openConnection();
            file.setRequestProperty("Range", "bytes=0-43");
            file.setRequestProperty("Connection", "close");
            file.setConnectTimeout(5000);
            file.setReadTimeout(5000);
            byte[] header = new byte[44];
            try (DataInputStream in = new DataInputStream(file.getInputStream())) {
                in.readFully(header);
            }
            ByteBuffer wav = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // The byte rate is taken from offset 28 and the data size from offset 40 of the first
            // 44 bytes, the layout when the data chunk directly follows a 16-byte fmt chunk,
            // whereas Android's media framework reads the file's actual chunks. Example: 176400
            // data bytes at 88200 bytes a second give 2000 ms.
            return (int) (wav.getInt(40) * 1000L / wav.getInt(28));
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a service of the app and connects it to the app's bindService calls, as the system
     * does. Robolectric has already queued those callbacks without a binder when the Application
     * bound it in onCreate, so they are dropped and delivered here with the service's binder.
     */
    @SuppressWarnings("unchecked")
    public static Service bind(String serviceClass) {
        Intent intent = new Intent().setClassName(app(), serviceClass);
        // This drops every message then queued on the main looper, not only the binder-less
        // connection callbacks. The loop below hands this binder to every bound connection,
        // whatever service it named, while Android connects each one only to the service it bound.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        try {
            ServiceController<? extends Service> controller =
                    Robolectric.buildService((Class<? extends Service>) Class.forName(serviceClass), intent).create();
            services.put(serviceClass, controller);
            IBinder binder = controller.get().onBind(intent);
            for (ServiceConnection connection : shadowOf(app()).getBoundServiceConnections()) {
                connection.onServiceConnected(intent.getComponent(), binder);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity startLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        ResolveInfo info = app().getPackageManager().queryIntentActivities(main, 0).get(0);
        return start(main.setClassName(app(), info.activityInfo.name));
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        Activity below = top();
        if (below != null) {
            controllerOf(below).pause();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Every intent pushes a new activity here: launch modes and intent flags such as
            // FLAG_ACTIVITY_CLEAR_TOP are not applied, though Android's activity manager honours
            // them.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            if (below != null) {
                requesters.put(controller, below);
            }
            controller.setup();
            if (below != null && !below.isFinishing()) {
                controllerOf(below).stop();
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the app run for the given time: the clock, the main looper and the background threads. */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        step();
    }

    /** Follows what the app asked of the system since the last step. */
    private static void step() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                // The startId is always 1 here, while Android gives each start of a service a new,
                // rising startId.
                service(intent).onStartCommand(intent, 0, 1);
                changed = true;
            }
            while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
                ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
                changed = true;
            }
            if ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                // Only an intent without a component counts as another app's here, whereas Android
                // resolves an implicit intent that matches one of the app's own activities to that
                // activity.
                if (intent.getComponent() == null) {
                    // Another app's screen (a browser, the settings): the system shows it, not the app.
                    outside.add(intent);
                } else {
                    start(intent);
                }
                changed = true;
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (controller.get().isFinishing()) {
                    finish(controller);
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private static void finish(ActivityController<? extends Activity> controller) {
        // top() skips finishing screens, so the screen's place in the stack tells whether it was on top.
        boolean wasTop = stack.indexOf(controller) == stack.size() - 1;
        stack.remove(controller);
        controller.pause().stop().destroy();
        Activity requester = requesters.remove(controller);
        if (requester != null && !requester.isFinishing()) {
            ShadowActivity child = shadowOf(controller.get());
            try {
                shadowOf(requester).receiveResult(controller.getIntent(), child.getResultCode(), child.getResultIntent());
            } catch (RuntimeException notForResult) {
                // Started with startActivity: no result to hand back.
            }
        }
        Activity top = top();
        if (wasTop && top != null) {
            controllerOf(top).restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    private static Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller.get();
    }

    private static ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : stack) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException(activity + " is not running");
    }

    /** The intents the app sent to other apps' screens (no component of its own), in order. */
    public static List<Intent> outside() {
        return outside;
    }

    /** The screen on top, or null when every screen has finished. */
    public static Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isFinishing()) {
                return stack.get(i).get();
            }
        }
        return null;
    }

    /** The screens that run (not finishing), bottom to top. */
    public static List<Activity> screens() {
        List<Activity> screens = new ArrayList<>();
        for (ActivityController<? extends Activity> controller : stack) {
            if (!controller.get().isFinishing()) {
                screens.add(controller.get());
            }
        }
        return screens;
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static ComponentName component(Activity activity) {
        return activity.getComponentName();
    }
}
