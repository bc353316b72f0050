/*
 * The app's start on this machine. Robolectric is the host that runs the app: this class starts the
 * device stand-in (DeviceServer) on loopback, launches the launcher activity (SplashActivity) and
 * follows the screens it opens, printing each one and what it shows. Run by the README's start command:
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.device=true]
 * -Dstart.device=true stores a device pointing at the device stand-in before the start.
 * Its static methods drive the app the same way for the tests.
 */
package com.selvetix.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvetix.vsviewer.Device;
import com.selvetix.vsviewer.activity.SplashActivity;
import com.selvetix.vsviewer.provider.Helper;
import com.selvetix.vsviewer.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        newProcess();
        DeviceServer device = DeviceServer.start(0, 0);
        try {
            System.out.println("device stand-in: http 127.0.0.1:" + device.getHttpPort() + ", rtsp 127.0.0.1:" + device.getRtspPort());
            if (Boolean.getBoolean("start.device")) {
                storeDevice(RuntimeEnvironment.getApplication(), device, "Office DVR");
            }
            Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
            System.out.println(describe(screen));
            for (int i = 0; i < 3; i++) {
                Activity next = follow(screen, 5000);
                if (next == null) {
                    break;
                }
                screen = next;
                System.out.println(describe(screen));
            }
        } finally {
            device.stop();
        }
    }

    /**
     * Forgets what the app keeps in static fields, as a new process would: Robolectric gives each
     * test a new Application but keeps the classes loaded. Call it before each test.
     */
    public static void newProcess() {
        try {
            java.lang.reflect.Field preferences = PreferenceUtils.class.getDeclaredField("sPreferences");
            preferences.setAccessible(true);
            preferences.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final List<Throwable> sCrashes = new CopyOnWriteArrayList<Throwable>();

    /**
     * From now on collects what escapes the app's background threads (each would end the app on a
     * device) and prints it as before; the test checks that the list stays empty.
     */
    public static List<Throwable> watchCrashes() {
        sCrashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            sCrashes.add(e);
            e.printStackTrace();
        });
        return sCrashes;
    }

    /** Stores a device that points at the given device stand-in, as EditDeviceActivity would. */
    public static Device storeDevice(Context context, DeviceServer server, String name) {
        Device device = new Device();
        device.setName(name);
        device.setIp("127.0.0.1");
        device.setPort(server.getHttpPort());
        device.setRtspPort(server.getRtspPort());
        device.setUser("admin");
        device.setPassword(context, "admin");
        device.setMac(server.mac);
        device.setChannelCount(server.channels.size());
        new Helper(context).addDevice(device);
        return new Helper(context).getDevice(server.mac);
    }

    /** Runs the main looper (and the app's background work) for the given time. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits up to the given time for the activity to open another one, and opens it. */
    public static Activity follow(Activity from, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            run(50);
            Intent intent = shadowOf(from).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    Activity next = Robolectric.buildActivity(type, intent).setup().get();
                    run(300);
                    return next;
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The screen's name, its fragments and dialogs, and the texts it shows. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("== screen: " + activity.getClass().getSimpleName());
        if (activity.isFinishing()) {
            text.append(" (finishing)");
        }
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (fragment != null && fragment.isAdded()) {
                    text.append("\n  fragment: ").append(fragment.getClass().getSimpleName());
                    if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                        texts(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), text);
                    } else if (fragment.getView() != null) {
                        texts(fragment.getView(), text);
                    }
                }
            }
        }
        text.append("\n  shows:");
        texts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n    ").append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
