/*
 * Runs on the UI thread to record the chosen connection settings on the activity and then start
 * the VPN. The settings are stored before VpnService.prepare is called, so they are in place
 * whether the VPN starts right away or only after the user grants consent.
 */
package app.mimic.protocol;

import android.content.Intent;
import android.net.VpnService;

import channel.ResultCallback;
import ru.zaltavan.mimic_client.MainActivity;

/** Stores the connection parameters on the activity and starts the VPN, asking for permission first when needed. */
public final class VpnStartTask implements Runnable {
    public final MainActivity activity;

    public final String host;
    public final ResultCallback callback;

    public final String label;

    public final int port;

    public final String reason;

    public final String sni;

    public VpnStartTask(MainActivity mainActivity, String host, String label, String sni, int port, String reason, ResultCallback resultCallback) {
        this.activity = mainActivity;
        this.host = host;
        this.label = label;
        this.sni = sni;
        this.port = port;
        this.reason = reason;
        this.callback = resultCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        String host = this.host;
        String label = this.label;
        mainActivity.pendingKey = host;
        mainActivity.pendingLabel = label;
        // The stored roles differ from the field names: sni holds the server host and reason holds
        // the SNI, because ValidateAndConnectTask passes them in those positions.
        mainActivity.pendingHost = this.sni;
        mainActivity.pendingPort = this.port;
        mainActivity.pendingSni = this.reason;
        Intent prepareIntent = VpnService.prepare(mainActivity);
        ResultCallback resultCallback = this.callback;
        // prepare returns an intent when the user must still approve this app as a VPN. In that
        // case the callback is parked on the activity and the consent screen is launched with
        // vpnRequestCode.
        if (prepareIntent != null) {
            mainActivity.pendingCallback = resultCallback;
            mainActivity.startActivityForResult(prepareIntent, mainActivity.vpnRequestCode);
        } else {
            // Consent already exists, so the VPN starts now and the callback succeeds with the
            // label.
            mainActivity.startVpn();
            resultCallback.success(label);
        }
    }
}
