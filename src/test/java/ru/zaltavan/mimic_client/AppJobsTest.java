/*
 * Drives app features through Phone, which calls the app's named methods against a local
 * StubServer and records what happens as events. The tests cover update checks and downloads, the
 * launcher app list, and the excluded apps that the VPN service leaves out. Each test gets a fresh
 * server and a fresh Phone, and tearDown closes the phone before the server.
 */
package ru.zaltavan.mimic_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.Phone;
import stubs.ShadowVpnServiceBuilder;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private StubServer server;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks the system for any free port, so URLs are built from server.apiBase() and
        // never from a fixed port.
        server = new StubServer("127.0.0.1", 0);
        phone = new Phone(server, line -> { });
    }

    @After
    public void tearDown() {
        phone.close();
        server.close();
    }

    @Test
    public void offersOnlyAGreaterVersion() throws Exception {
        // A null answer means no update. It comes back when nothing is offered and when code 1 is
        // offered after code 2 was accepted. It also comes back, rather than an error, once the
        // server is closed.
        assertNull(phone.call("checkUpdate", Map.of()));
        server.offerUpdate(2, "1.1", "fixes", new byte[10]);
        Map<?, ?> update = (Map<?, ?>) phone.call("checkUpdate", Map.of());
        assertEquals(2, update.get("version_code"));
        assertEquals("1.1", update.get("version_name"));
        // The URL is made from the server's API base and the version name, so "1.1" gives
        // /files/mimic-1.1.apk.
        assertEquals(server.apiBase() + "/files/mimic-1.1.apk", update.get("url"));
        assertEquals("fixes", update.get("changelog"));
        server.offerUpdate(1, "1.0", "same", new byte[10]);
        assertNull(phone.call("checkUpdate", Map.of()));
        server.close();
        assertNull(phone.call("checkUpdate", Map.of()));
    }

    /**
     * The call only starts the download; phone.run lets it finish before the caller checks files
     * and events.
     */
    private void download(String url) {
        phone.call("downloadUpdate", Map.of("url", url, "version", "1.1"));
        phone.run(1000);
    }

    @Test
    public void downloadsWithProgressAsksForInstallPermissionThenInstalls() throws Exception {
        server.offerUpdate(2, "1.1", "fixes", new byte[200000]);
        String url = server.apiBase() + "/files/mimic-1.1.apk";
        download(url);
        // All 200000 offered bytes land in the app's external Downloads directory under the
        // versioned file name.
        File apk = new File(phone.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "mimic-1.1.apk");
        assertEquals(200000, apk.length());
        // Progress comes back as events. The first one is a progress map, and one of them ends the
        // download with progress 1.0 and done=true.
        assertTrue(phone.events.get(0).startsWith("downloadUpdate -> {progress="));
        assertTrue(phone.events.contains("downloadUpdate -> {progress=1.0, done=true}"));
        NotificationManager notifications = (NotificationManager) phone.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 3 is gone once the download has ended.
        assertNull(shadowOf(notifications).getNotification(3));
        // Installing first opens the unknown-sources settings screen for this package. It then
        // sends a VIEW intent with flags 0x10000001, which is FLAG_ACTIVITY_NEW_TASK plus
        // FLAG_GRANT_READ_URI_PERMISSION, for a content URI from the app's provider.
        assertTrue(phone.events.contains("system: activity started: Intent { act=android.settings.MANAGE_UNKNOWN_APP_SOURCES dat=package: flg=0x10000000 }"
                + " data=package:ru.zaltavan.mimic_client"));
        assertTrue(phone.events.stream().anyMatch(event -> event.startsWith("system: activity started: Intent { act=android.intent.action.VIEW")
                && event.endsWith(" flg=0x10000001 } data=content://ru.zaltavan.mimic_client.provider/downloads/mimic-1.1.apk")));
        // No pending_apk_uri is left in the update preferences after the install intent is sent.
        assertNull(phone.activity.getSharedPreferences("mimic_update", 0).getString("pending_apk_uri", null));

        phone.events.clear();
        // A URL the server has no file for makes the first event a DOWNLOAD_ERROR.
        download(server.apiBase() + "/files/missing.apk");
        assertTrue(phone.events.get(0).startsWith("downloadUpdate -> error DOWNLOAD_ERROR"));
    }

    @Test
    public void listsOtherLauncherAppsByNameIgnoringCaseWithIcons() {
        // The apps are installed as beta, Alpha, gamma, and their package names would sort alpha,
        // gamma, beta. The result comes back Alpha, beta, gamma, which follows neither install
        // order nor package name.
        Phone.installApp("org.sample.beta", "beta");
        Phone.installApp("com.example.alpha", "Alpha");
        Phone.installApp("net.demo.gamma", "gamma");
        List<?> apps = (List<?>) phone.call("listApps", Map.of());
        assertEquals(3, apps.size());
        assertEquals("Alpha", ((Map<?, ?>) apps.get(0)).get("name"));
        assertEquals("org.sample.beta", ((Map<?, ?>) apps.get(1)).get("package"));
        assertEquals("gamma", ((Map<?, ?>) apps.get(2)).get("name"));
        // Each icon is a Base64 PNG without line breaks, decoded back here to a 72 by 72 bitmap.
        byte[] png = Base64.decode((String) ((Map<?, ?>) apps.get(0)).get("icon"), Base64.NO_WRAP);
        Bitmap icon = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(72, icon.getWidth());
        assertEquals(72, icon.getHeight());
    }

    @Test
    public void excludedAppsStartEmptyAndTheServiceLeavesThemOut() {
        Phone.installApp("com.example.mail", "Mail");
        // Before anything is set, the list is empty, and the preferences already hold an empty set
        // rather than no value for excluded_apps.
        assertEquals(List.of(), phone.call("getExcludedApps", Map.of()));
        assertEquals(Set.of(), phone.activity.getSharedPreferences("mimic_vpn", 0).getStringSet("excluded_apps", null));
        assertEquals(true, phone.call("setExcludedApps", Map.of("apps", List.of("com.example.mail"))));
        assertEquals(List.of("com.example.mail"), phone.call("getExcludedApps", Map.of()));
        // The expiry is in seconds since the epoch, one minute ahead, which is enough for the
        // connect to succeed.
        server.accounts.put("good", new StubServer.Account("Home", "pro", System.currentTimeMillis() / 1000 + 60));
        phone.call("connect", Map.of("key", "good"));
        // The excluded package reaches the VPN builder as a disallowed application.
        assertEquals(Set.of("com.example.mail"), ShadowVpnServiceBuilder.disallowedApplications);
    }
}
