/*
 * Tests three clipboard paths. The send dialog posts the current clip to the server, a worker
 * copies clips from other devices while the VPN service runs, and an activity opened from a clip
 * notification copies its text. setUp stores a random 32-byte pairing secret in the Flutter
 * preferences as URL-safe Base64 without line breaks. The receive test passes the same secret to
 * MimicApi.postClip.
 */
package ru.zaltavan.mimic_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.mimic.protocol.MimicApi;
import app.mimic.protocol.VpnWorker;
import crypto.RandomSource;
import start.Phone;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ClipboardJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    /**
     * Each test instance gets a new secret, so no test leans on another's.
     */
    private final byte[] secret = RandomSource.randomBytes(32);
    private StubServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = new StubServer("127.0.0.1", 0);
        phone = new Phone(server, line -> { });
        // commit() writes synchronously, unlike apply(), so the secret is stored before any
        // activity reads it.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit()
                .putString("flutter.clip_pairing_secret", Base64.encodeToString(secret, Base64.URL_SAFE | Base64.NO_WRAP)).commit();
    }

    @After
    public void tearDown() {
        phone.close();
        server.close();
    }

    private ClipSendActivity openSendDialog(String clip) {
        clipboard.setPrimaryClip(ClipData.newPlainText("test", clip));
        // The clip is set before the activity is built, and setup() creates, starts and resumes it
        // before window focus is reported.
        ClipSendActivity activity = Robolectric.buildActivity(ClipSendActivity.class).setup().windowFocusChanged(true).get();
        return activity;
    }

    @Test
    public void sendsTheClipboardSealedAndShowsTheOutcomeThenCloses() {
        ClipSendActivity activity = openSendDialog("hello");
        activity.sendBtn.performClick();
        // After the click, the first run lets the send finish. By then the preview shows the sent
        // text, the button is hidden and the server has seen /api/clips. After a further 1500 the
        // dialog is finishing.
        phone.run(500);
        assertEquals("Отправлено на другие устройства ✓", activity.preview.getText().toString());
        assertEquals(View.GONE, activity.sendBtn.getVisibility());
        assertTrue(server.requests.contains("/api/clips"));
        phone.run(1500);
        assertTrue(activity.isFinishing());

        // With the server closed, the same steps end on the failure text.
        server.close();
        activity = openSendDialog("again");
        activity.sendBtn.performClick();
        phone.run(500);
        assertEquals("Не удалось отправить", activity.preview.getText().toString());
    }

    @Test
    public void needsAPairingSecretAndAClip() {
        // With the pairing secret replaced by this other value, the click stops at the setup
        // prompt and no request is made.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.clip_pairing_secret", "c2hvcnQ").commit();
        ClipSendActivity activity = openSendDialog("hello");
        activity.sendBtn.performClick();
        assertEquals("Сначала настрой «Буфер»", activity.preview.getText().toString());
        assertFalse(server.requests.contains("/api/clips"));

        // An empty clip disables the button and shows the empty-clipboard prompt without any
        // click.
        activity = openSendDialog("");
        assertFalse(activity.sendBtn.isEnabled());
        assertEquals("Буфер пуст — скопируйте текст и повторите", activity.preview.getText().toString());
    }

    @Test
    public void receivesOtherDevicesClipsWithOneWorkerWhileTheServiceRuns() {
        // Two clips are posted, one under device id "other" and one under "this". Once connected,
        // only the one from the other device reaches the clipboard, yet clip_last_seen becomes 2.
        // The device's own clip is skipped but still counted as seen.
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.clip_enabled", true).commit();
        context.getSharedPreferences("mimic_vpn", 0).edit().putString("device_id", "other").commit();
        assertTrue(MimicApi.postClip(context, secret, "from the other device"));
        context.getSharedPreferences("mimic_vpn", 0).edit().putString("device_id", "this").commit();
        assertTrue(MimicApi.postClip(context, secret, "from this device"));
        // The clipboard starts as "before", so the worker's write shows as a change.
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "before"));
        server.accounts.put("good", new StubServer.Account("Home", "pro", System.currentTimeMillis() / 1000 + 60));
        phone.call("connect", Map.of("key", "good"));
        phone.run(1500);
        assertEquals("from the other device", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(2, context.getSharedPreferences("mimic_vpn", 0).getLong("clip_last_seen", 0));

        // After a disconnect and a new connect, exactly one live thread has VpnWorker in its
        // stack, so reconnecting does not start a second worker.
        phone.call("disconnect", Map.of());
        phone.call("connect", Map.of("key", "good"));
        phone.run(300);
        assertEquals(1, Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.stream(stack).anyMatch(frame -> frame.getClassName().equals(VpnWorker.class.getName()))).count());
    }

    @Test
    public void notificationIntentCopiesItsTextAndCancelsTheNotification() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 7 is posted first so the activity's cancel can be seen.
        notifications.notify(7, new Notification());
        Intent intent = new Intent(context, ClipReceiveActivity.class).putExtra("clip_text", "copied").putExtra("clip_notif_id", 7);
        // create() alone copies clip_text to the clipboard, cancels the notification named by
        // clip_notif_id, and finishes the activity.
        ClipReceiveActivity activity = Robolectric.buildActivity(ClipReceiveActivity.class, intent).create().get();
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(shadowOf(notifications).getNotification(7));
        assertTrue(activity.isFinishing());

        // Without extras, the clipboard keeps the earlier text.
        Robolectric.buildActivity(ClipReceiveActivity.class, new Intent(context, ClipReceiveActivity.class)).create();
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
