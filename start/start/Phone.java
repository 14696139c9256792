/*
 * Stands in, under Robolectric, for everything around the app: it calls MainActivity's method
 * handler by name and logs each answer, and it logs every state broadcast. It also does the
 * system's and the user's part: it grants the VPN permission, starts the service the app asks for,
 * and allows installs from the app. The steps are driven by run(), which advances the main looper
 * by the real time that has passed and then handles whatever the app started. device() hands out
 * the raw-packet side of whichever TUN the service currently holds.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import app.mimic.protocol.MimicApi;
import channel.ResultCallback;
import ru.zaltavan.mimic_client.MainActivity;
import ru.zaltavan.mimic_client.MimicVpnService;
import status.VpnStateBroadcaster;
import stubs.ShadowVpnServiceBuilder;
import stubs.StubServer;

/**
 * Plays, under Robolectric, the parts around the app: the UI that calls MainActivity by method
 * name and reads the answers and state broadcasts, and the system that grants the VPN permission
 * and starts the service that the app asks for, and the user who allows installs from the app.
 * Runs on Robolectric's main thread.
 */
public final class Phone implements java.io.Closeable {
    /**
     * setup() takes the activity through create, start and resume, so onMethodCall can be used as
     * soon as the Phone exists.
     */
    private final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
    public final MainActivity activity = screen.get();
    /** Every answer, error and state broadcast, in order, as text. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    private final Consumer<String> out;
    private Device device;

    public Phone(StubServer server, Consumer<String> out) throws Exception {
        this.out = out;
        MimicApi.apiBase = server.apiBase();
        MimicApi.upstreamDns = 0x7F000001;
        // The receiver is registered on the activity and runs when the main looper is idled, so
        // state broadcasts only appear in events while run() is advancing the looper.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                log("state: connected=" + intent.getBooleanExtra("connected", false) + " ↓" + intent.getLongExtra("download_speed", 0)
                        + " B/s ↑" + intent.getLongExtra("upload_speed", 0) + " B/s rx=" + intent.getLongExtra("rx_bytes", 0)
                        + " tx=" + intent.getLongExtra("tx_bytes", 0));
            }
        }, new IntentFilter(VpnStateBroadcaster.ACTION), Context.RECEIVER_NOT_EXPORTED);
    }

    private void log(String line) {
        events.add(line);
        out.accept(line);
    }

    /** Calls the method and waits for its first answer; later answers (progress) are logged too. */
    public Object call(String method, Map<String, Object> arguments) {
        // One-element arrays let the anonymous callback hand its result back to this method.
        Object[] answer = new Object[1];
        boolean[] answered = new boolean[1];
        activity.onMethodCall(method, arguments, new ResultCallback(null) {
            @Override
            public void success(Object result) {
                // Only the first answer ends the wait. The callback stays registered, so answers
                // arriving in later run() calls are still logged, and they overwrite answer[0]
                // without being read.
                log(method + " -> " + result);
                answer[0] = result;
                answered[0] = true;
            }

            @Override
            public void error(String code, String message, Object details) {
                log(method + " -> error " + code + ": " + message);
                // An error is returned as its code, and a method that is not implemented returns
                // null, which is the same as a 30-second timeout.
                answer[0] = code;
                answered[0] = true;
            }

            @Override
            public void notImplemented() {
                log(method + " -> not implemented");
                answered[0] = true;
            }
        });
        // The loop polls in 50 ms steps, each a run(), so the looper and system duties keep moving
        // while the app works.
        for (long end = System.currentTimeMillis() + 30000; !answered[0] && System.currentTimeMillis() < end; ) {
            run(50);
        }
        return answer[0];
    }

    /** Lets the given time pass, the main looper's clock keeping up with it, doing the system's part. */
    public void run(long millis) {
        long start = System.currentTimeMillis();
        // Each 10 ms sleep is followed by idling the looper for exactly the wall time since the
        // previous step, so delayed tasks fire at their real times. For example, run(500) takes
        // about 50 steps. The check uses the elapsed time before the step, so the total can
        // overshoot millis by one step.
        for (long last = start, now; last - start < millis; last = now) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so that callers can see it, and the rest of the
                // wait is dropped.
                Thread.currentThread().interrupt();
                return;
            }
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            systemDuties();
        }
    }

    private void systemDuties() {
        ShadowActivity shadowActivity = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
        // Only the VPN consent request, recognised by its request code, is answered. A null
        // prepare result makes later prepare calls report that consent is already given, and
        // RESULT_OK is delivered to the activity's result handler.
        if (request != null && request.requestCode == MainActivity.vpnRequestCode) {
            log("system: VPN permission asked, granted");
            ShadowVpnService.setPrepareResult(null);
            shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, null);
        }
        Application application = RuntimeEnvironment.getApplication();
        for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
            if (!started.filterEquals(new Intent())) { // the empty one is the VPN permission's
                log("system: activity started: " + started + (started.getData() == null ? "" : " data=" + started.getData()));
            }
            // Returning from the install-permission screen is played as a full pause, stop,
            // restart and resume, so the app sees the permission change when it comes back to the
            // foreground.
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
                log("system: installs from the app allowed, back to the app");
                shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
                screen.pause().stop().restart().resume();
            }
        }
        for (Intent started; (started = shadowOf(application).getNextStartedService()) != null; ) {
            MimicVpnService running = MimicVpnService.instance;
            // A running service gets another start command (start id 2). Otherwise a fresh service
            // is built, created and started with start id 1.
            if (running != null) {
                running.onStartCommand(started, 0, 2);
            } else {
                Robolectric.buildService(MimicVpnService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** Ends the VPN if it still runs, as the device going off would. */
    @Override
    public void close() {
        MimicVpnService running = MimicVpnService.instance;
        if (running != null) {
            running.stopVpn();
        }
    }

    /** The apps' side of the TUN the service has now. */
    public Device device() {
        // The builder's stub keeps the TUN channel it last made. A new Device is created only when
        // that channel changed, for example after a reconnect, so the queue of received packets
        // belongs to the current TUN.
        java.nio.channels.SocketChannel tun = ShadowVpnServiceBuilder.device();
        if (device == null || !device.isOn(tun)) {
            device = new Device(tun);
        }
        return device;
    }

    /** Installs an app with a launcher activity, as the device would have it. */
    public static void installApp(String packageName, String label) {
        android.content.pm.PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(packageManager).installPackage(info);
        android.content.ComponentName launcher = new android.content.ComponentName(packageName, packageName + ".Main");
        // The MAIN/LAUNCHER filter makes the package show up in queries for launchable apps.
        shadowOf(packageManager).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(packageManager).addIntentFilterForActivity(launcher, filter);
        // The icon colour comes from the label's hash with the top byte forced to 0xFF, so it is
        // always opaque.
        shadowOf(packageManager).setApplicationIcon(packageName, new android.graphics.drawable.ColorDrawable(label.hashCode() | 0xFF000000));
    }
}
