/*
 * Carries the UI's method calls out on the device: key checks, connecting, disconnecting, updates
 * and the per-app exclusion list. Calls that touch the network or the package list run on new
 * threads. Every answer goes through a ResultCallback wrapper that posts it to the main thread, so
 * workers can answer directly. Connecting spans calls. startVpn reads the pending fields, and
 * onActivityResult answers the held pendingCallback once the VPN permission request with this
 * class's request code returns.
 */
package ru.zaltavan.mimic_client;

import kotlin.io.TextStreamsKt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.mimic.protocol.MainActivityTask;
import app.mimic.protocol.MimicApi;
import app.mimic.protocol.UpdateNotifier;
import app.mimic.protocol.ValidateAndConnectTask;
import app.mimic.protocol.ValidateInfo;
import channel.ResultCallback;

/**
 * The app's activity. Its UI runs elsewhere and calls {@link #onMethodCall} by method name; the
 * answers come back on the main thread through the given result handle.
 */
public class MainActivity extends Activity {
    /**
     * Only activity results carrying this code are handled; results with any other code are
     * ignored.
     */
    public static final int vpnRequestCode = 24;
    public static int companionState;
    public static int INIT_MARKER;

    /**
     * These are the parameters of a connection awaiting start; startVpn copies them into the
     * service intent.
     */
    public String pendingKey;
    public String pendingLabel;
    public String pendingHost;
    public int pendingPort;
    public String pendingSni;
    /**
     * This is held until onActivityResult answers it, and is cleared before answering so the
     * handle is answered once.
     */
    public ResultCallback pendingCallback;
    public String currentLabel = "mimic";

    public void onMethodCall(String method, Map<String, Object> arguments, ResultCallback uiResult) {
        // Worker threads below answer through this wrapper, which hands each answer to the main
        // looper.
        ResultCallback result = new ResultCallback(uiResult);
        switch (method) {
            case "validate":
                // validate and connect share one task class; the last argument, 1 or 0, picks its
                // mode.
                new Thread(new ValidateAndConnectTask(this, (String) arguments.get("key"), result, 1)).start();
                return;
            case "connect":
                new Thread(new ValidateAndConnectTask(this, (String) arguments.get("key"), result, 0)).start();
                return;
            case "disconnect": {
                MimicVpnService service = MimicVpnService.instance;
                if (service != null) {
                    service.stopVpn();
                }
                // The answer is false when no service instance existed, and true once stopVpn was
                // called on one.
                result.success(service != null);
                return;
            }
            case "checkUpdate":
                new Thread(new MainActivityTask(this, result, 0)).start();
                return;
            case "downloadUpdate":
                // No answer is given here; the handle is kept in UpdateNotifier.updateState for
                // the download to use.
                UpdateNotifier.updateState = result;
                UpdateNotifier.startDownload(this, (String) arguments.get("url"), (String) arguments.get("version"));
                return;
            case "listApps":
                new Thread(new MainActivityTask(this, result, 1)).start();
                return;
            case "getExcludedApps":
                new Thread(new MainActivityTask(this, result, 2)).start();
                return;
            case "setExcludedApps":
                // The list becomes a set, so duplicate package names collapse. MimicVpnService
                // reads this key at its next start.
                getSharedPreferences("mimic_vpn", 0).edit()
                        .putStringSet("excluded_apps", new HashSet<>((List<String>) arguments.get("apps"))).apply();
                result.success(true);
                return;
            default:
                result.notImplemented();
        }
    }

    /** Asks the API about a key; a failure to reach it gives the reason network_error. */
    public final ValidateInfo validate(String key) {
        try {
            HttpURLConnection connection = MimicApi.openApiConnection("/api/keys/validate?key=" + URLEncoder.encode(key, "UTF-8")
                    + "&device_id=" + URLEncoder.encode(MimicApi.deviceId(this), "UTF-8"));
            // Replies of 400 or more are read from the error stream and parsed the same way, so an
            // error reply in JSON still yields its reason.
            InputStream body = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            JSONObject json = new JSONObject(TextStreamsKt.readText(new InputStreamReader(body, "UTF-8")));
            // Missing or null fields become null, not zero. The exceptions are valid, which
            // optBoolean makes false, and bytes_today and bytes_month, which optLong makes 0.
            return new ValidateInfo(json.optBoolean("valid"), text(json, "label"), text(json, "host"),
                    json.isNull("port") ? null : json.getInt("port"), text(json, "sni"), text(json, "reason"),
                    number(json, "quota_daily_mb"), number(json, "quota_monthly_mb"), json.optLong("bytes_today"),
                    json.optLong("bytes_month"), number(json, "rate_limit_kbps"), number(json, "expires_at"),
                    json.isNull("max_active_ips") ? null : json.getInt("max_active_ips"), text(json, "plan_id"));
        } catch (Exception e) {
            Log.d("MainActivity", "validate: " + e.getMessage());
            // A reply that is not JSON, or a field of the wrong type, also ends here and is
            // reported as network_error.
            return new ValidateInfo("network_error");
        }
    }

    /**
     * isNull is true both for a missing name and for a JSON null, so either gives null.
     */
    private static String text(JSONObject json, String name) throws Exception {
        return json.isNull(name) ? null : json.getString(name);
    }

    /**
     * getLong throws for a value that is not a number, and validate's catch turns that into
     * network_error.
     */
    private static Long number(JSONObject json, String name) throws Exception {
        return json.isNull(name) ? null : json.getLong(name);
    }

    /** Starts the VPN service with the pending connection. */
    public final void startVpn() {
        currentLabel = pendingLabel;
        // The service saves host, port and sni only when the host extra is non-null; otherwise it
        // reuses the server stored by an earlier start.
        startService(new Intent(this, MimicVpnService.class)
                .putExtra("key", pendingKey)
                .putExtra("label", pendingLabel)
                .putExtra("host", pendingHost)
                .putExtra("port", pendingPort)
                .putExtra("sni", pendingSni));
    }

    /** Back in front: an update kept for want of the install permission installs once it is given. */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences update = getSharedPreferences("mimic_update", 0);
        String pendingApk = update.getString("pending_apk_uri", null);
        // The stored URI is removed before installing, so a later resume does not start the same
        // install again.
        if (pendingApk != null && getPackageManager().canRequestPackageInstalls()) {
            update.edit().remove("pending_apk_uri").apply();
            UpdateNotifier.installApk(this, Uri.parse(pendingApk));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultCallback callback = pendingCallback;
        // With nothing waiting, or with another request code, any pending callback is left
        // untouched.
        if (requestCode != vpnRequestCode || callback == null) {
            return;
        }
        pendingCallback = null;
        if (resultCode == RESULT_OK) {
            startVpn();
            // The answer is the label of the connection just started.
            callback.success(pendingLabel);
        } else {
            // A refused permission starts nothing and answers the error code VPN_DENIED.
            callback.error("VPN_DENIED", "VPN permission was not granted", null);
        }
    }
}
