/*
 * Runs the VPN as a foreground service. Each start command cancels the previous tickers and stops
 * the previous forwarder. Then startVpn reads the server and security level from preferences,
 * establishes a TUN device that routes all IPv4 traffic except excluded apps, and hands it to a
 * new TcpForwarder. Only after a successful start are three tickers scheduled on the main handler
 * and the clipboard worker started, with MimicApi.running keeping a second worker from starting
 * while it is set. stopVpn undoes all of this on revocation, destruction or a failed establish.
 * The static instance and isRunning, and the tunnel field, are read from other threads.
 */
package ru.zaltavan.mimic_client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.mimic.protocol.ForwarderRestartTask;
import app.mimic.protocol.MimicApi;
import app.mimic.protocol.PacketConstants;
import app.mimic.protocol.SecurityLevel;
import app.mimic.protocol.SecurityLevelOrdinals;
import app.mimic.protocol.StealthProfile;
import app.mimic.protocol.TcpForwarder;
import app.mimic.protocol.TunnelTicker;
import app.mimic.protocol.VpnWorker;
import status.VpnStateBroadcaster;
import vpn.forwarder.TunnelTask;

/**
 * The VPN: a TUN device whose packets the forwarder carries through the server, the tickers that
 * keep it alive and report it, and the shared-clipboard worker.
 */
public class MimicVpnService extends VpnService {
    /**
     * Set by each start command and cleared by stopVpn; MainActivity's disconnect reaches the
     * running service through it.
     */
    public static volatile MimicVpnService instance;
    /**
     * True only between a successful establish and stopVpn; onStartCommand checks it before
     * scheduling tickers.
     */
    public static volatile boolean isRunning;
    public static final Object reconnectToken = new Object();
    /**
     * Used as the exclusion list when the preferences hold none.
     */
    public static final Set<String> defaultExcludedApps = new HashSet<>();

    /**
     * Main-thread handler for the tickers; removeCallbacksAndMessages(null) on it cancels them all
     * at restart and stop.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Swapped to null before a forwarder is stopped, so other threads never pick up one that is
     * shutting down.
     */
    public volatile TcpForwarder tunnel;
    public String host;
    public int port;
    public String sni;
    public String label;
    private String accessKey;
    public StealthProfile protectionProfile;
    public long reconnectDelayMs = 1000L;
    /**
     * Measured with elapsedRealtime, so wall-clock changes do not affect uptime; the byte counters
     * restart at zero with each forwarder.
     */
    public long connectedAt;
    public long lastRxBytes;
    public long lastTxBytes;
    /**
     * When set, this replaces the speed line of the notification.
     */
    public String statusMessage;
    private Thread clipWorker;

    public static String formatSpeed(long bytesPerSecond) {
        // For example, 512 gives "512 B/s", 1536 gives "1.5 KB/s" and 3145728 gives "3.0 MB/s".
        // Locale.US keeps the decimal point a dot.
        if (bytesPerSecond < 1024) {
            return bytesPerSecond + " B/s";
        }
        if (bytesPerSecond < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0));
    }

    /** The traffic shaping of a security level. */
    public static StealthProfile profileFor(SecurityLevel level) {
        // The switch table decides which level reaches which case; any level outside cases 1 to 3
        // falls to the default profile.
        switch (SecurityLevelOrdinals.$SwitchMap$app$mimic$protocol$SecurityLevel[level.ordinal()]) {
            case 1:
                return new StealthProfile(0, 0, 0, 0, 0, 1);
            case 2:
                return new StealthProfile(2, 5, 20, 0, 64, 2);
            case 3:
                return new StealthProfile(4, 10, 40, 1024, 128, 3);
            default:
                return new StealthProfile(8, 20, 80, 512, 256, 4);
        }
    }

    public String getAccessKey() {
        // Never null: a start without a key yields the empty string.
        return accessKey == null ? "" : accessKey;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        reconnectDelayMs = 1000L;
        // Every ticker of an earlier start is cancelled before its forwarder stops, so none fires
        // against it.
        handler.removeCallbacksAndMessages(null);
        TcpForwarder previous = tunnel;
        tunnel = null;
        if (previous != null) {
            previous.stop();
        }
        startVpn(intent);
        // A failed startVpn has already called stopVpn, and START_NOT_STICKY keeps the system from
        // recreating the service.
        if (!isRunning) {
            return START_NOT_STICKY;
        }
        // There are three tickers, first run after 5 minutes, 30 seconds and 3 seconds; each one's
        // mode argument picks its job.
        handler.postDelayed(new TunnelTicker(this, 0), 300000L);
        handler.postDelayed(new TunnelTicker(this, 1), 30000L);
        handler.postDelayed(new TunnelTicker(this, 2), 3000L);
        if (!MimicApi.running) {
            MimicApi.running = true;
            clipWorker = new Thread(new VpnWorker(this, 0));
            clipWorker.start();
        }
        // START_STICKY lets the system recreate the service and call this with a null intent,
        // which startVpn treats as reusing the saved server.
        return START_STICKY;
    }

    /** Brings the TUN device and the forwarder up; null reuses the last connection's parameters. */
    public final void startVpn(Intent intent) {
        // The last server a key was validated for stays in use for a connection that has none.
        SharedPreferences server = getSharedPreferences("mimic_vpn", 0);
        if (intent != null) {
            accessKey = intent.getStringExtra("key");
            label = intent.getStringExtra("label");
            if (intent.getStringExtra("host") != null) {
                // Port defaults to 443 when its extra is missing. Storing a null sni removes any
                // earlier one, so the host is used as the TLS name.
                server.edit().putString("server_host", intent.getStringExtra("host")).putInt("server_port", intent.getIntExtra("port", 443))
                        .putString("server_sni", intent.getStringExtra("sni")).apply();
            }
        }
        host = server.getString("server_host", null);
        port = server.getInt("server_port", 443);
        sni = server.getString("server_sni", null);
        SharedPreferences settings = getSharedPreferences("FlutterSharedPreferences", 0);
        // The stored name must match a SecurityLevel constant exactly; BASIC applies when none is
        // stored.
        protectionProfile = profileFor(SecurityLevel.valueOf(settings.getString("flutter.security_level", "BASIC")));
        // The notification starts with zero speeds and totals, and stopVpn removes it if setup
        // then fails.
        startForeground(1, buildNotification(0, 0, 0, 0));
        ParcelFileDescriptor tun;
        try {
            Builder builder = new Builder()
                    .setSession(label == null ? "Mimic" : label)
                    .addAddress(InetAddress.getByName("10.0.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .addDnsServer(InetAddress.getByAddress(TcpForwarder.intToBytes(PacketConstants.DNS_SERVERS[0])));
            // Listed apps bypass the VPN. A package that is not installed is logged and skipped,
            // so one stale entry does not fail the build.
            Set<String> excluded = server.getStringSet("excluded_apps", defaultExcludedApps);
            for (String packageName : excluded) {
                try {
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException notInstalled) {
                    Log.d("MimicVpnService", "not installed: " + packageName);
                }
            }
            // establish returns null when the app is not prepared for VPN use; the check below
            // treats that like an exception.
            tun = builder.establish();
        } catch (Exception e) {
            Log.e("MimicVpnService", "establish failed: " + e.getMessage());
            tun = null;
        }
        if (tun == null) {
            stopVpn();
            return;
        }
        TcpForwarder forwarder = new TcpForwarder(tun, this);
        // The pool is set before the forwarder is published in tunnel, so readers of tunnel find
        // it with its pool.
        forwarder.connectionPool = forwarder.createConnectionPool();
        tunnel = forwarder;
        connectedAt = SystemClock.elapsedRealtime();
        lastRxBytes = 0;
        lastTxBytes = 0;
        statusMessage = null;
        isRunning = true;
        // This runs on the forwarder's own executor a task that carries a reference to this
        // service's onForwarderDied.
        forwarder.executor.submit(new TunnelTask(forwarder, 8,
                new ForwarderRestartTask(0, this, MimicVpnService.class, "onForwarderDied", "onForwarderDied()V", 0)));
        VpnStateBroadcaster.broadcast(this, true, 0, 0, 0, 0);
    }

    /** Stops the forwarder, its pool, the tickers and the clipboard worker, and says so. */
    public final void stopVpn() {
        // The flags drop first, so tickers, the clipboard worker and the UI see the stop before
        // teardown begins.
        isRunning = false;
        instance = null;
        MimicApi.running = false;
        if (clipWorker != null) {
            // The interrupt wakes the worker from a sleep or a blocking wait that answers to
            // interruption.
            clipWorker.interrupt();
        }
        handler.removeCallbacksAndMessages(null);
        TcpForwarder forwarder = tunnel;
        tunnel = null;
        if (forwarder != null) {
            forwarder.stop();
        }
        VpnStateBroadcaster.broadcast(this, false, 0, 0, 0, 0);
        // Passing true also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        stopVpn();
    }

    @Override
    public void onDestroy() {
        // Teardown runs only while still running, so a destroy that follows stopVpn does not
        // broadcast the stop twice.
        if (isRunning) {
            stopVpn();
        }
        super.onDestroy();
    }

    public final Notification buildNotification(long downloadSpeed, long uploadSpeed, long rxBytes, long txBytes) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel is created on the first call; later calls find it and reuse it.
        if (manager.getNotificationChannel("mimic_vpn") == null) {
            manager.createNotificationChannel(new NotificationChannel("mimic_vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
        }
        String status = statusMessage != null ? statusMessage
                : "↓ " + formatSpeed(downloadSpeed) + "  ↑ " + formatSpeed(uploadSpeed);
        return new Notification.Builder(this, "mimic_vpn")
                .setSmallIcon(2131165317)
                .setContentTitle("Mimic " + (label == null ? "" : label))
                .setContentText(status)
                .setSubText(formatBytes(rxBytes) + " / " + formatBytes(txBytes))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }

    private static String formatBytes(long bytes) {
        // Always megabytes with one decimal; for example, 1572864 gives "1.5 MB".
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }
}
