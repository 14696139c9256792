/*
 * Background step of key validation for the main activity, chosen by taskId. Job 0 validates the
 * entered key, picks the key, label, server host, port and SNI to use, and posts a VpnStartTask on
 * the UI thread that stores them and starts the VPN. Any other id validates the input and hands
 * the ValidateInfo off inside a TunnelTask of variant 2.
 */
package app.mimic.protocol;

import channel.ResultCallback;
import ru.zaltavan.mimic_client.MainActivity;
import vpn.forwarder.TunnelTask;

/** Validates the given key in the background and posts the outcome back on the UI thread. */
public final class ValidateAndConnectTask implements Runnable {
    public final int taskId;
    public final MainActivity activity;
    public final String host;
    public final ResultCallback callback;

    public ValidateAndConnectTask(MainActivity mainActivity, String host, ResultCallback resultCallback, int taskId) {
        this.taskId = taskId;
        this.activity = mainActivity;
        this.host = host;
        this.callback = resultCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.taskId) {
            case 0: {
                MainActivity mainActivity = this.activity;
                String input = this.host;
                ResultCallback resultCallback = this.callback;
                String fallbackLabel = mainActivity.currentLabel;
                String label;
                String serverHost;
                int port;
                String sni;
                // An empty key skips validation entirely and connects with the activity's current
                // label, no host or SNI, and port 443.
                if (input.length() > 0) {
                    ValidateInfo info = mainActivity.validate(input);
                    label = info.label;
                    if (info.valid) {
                        serverHost = info.host;
                        Integer num = info.port;
                        // A valid reply without a port defaults to 443.
                        port = num != null ? num.intValue() : 443;
                        sni = info.sni;
                    } else {
                        String reason = info.reason;
                        // On network errors the key is kept so the connection can still be attempted.
                        if (reason == null || reason.equals("network_error")) {
                            // The server's label is used when present, otherwise "mimic"; a null
                            // reason is treated the same as network_error.
                            fallbackLabel = label == null ? "mimic" : label;
                        } else {
                            // Any other non-null reason clears the key and keeps the activity's
                            // current label.
                            input = "";
                        }
                        label = fallbackLabel;
                        serverHost = null;
                        sni = null;
                        port = 443;
                    }
                } else {
                    input = "";
                    label = fallbackLabel;
                    serverHost = null;
                    sni = null;
                    port = 443;
                }
                // Arguments go in the order key, label, server host, port, SNI, which are the
                // positions VpnStartTask stores as pendingKey, pendingLabel, pendingHost,
                // pendingPort and pendingSni.
                mainActivity.runOnUiThread(new VpnStartTask(mainActivity, input, label, serverHost, port, sni, resultCallback));
                return;
            }
            default: {
                int state = MainActivity.companionState;
                MainActivity mainActivity = this.activity;
                String input = this.host;
                ResultCallback resultCallback = this.callback;
                mainActivity.runOnUiThread(new TunnelTask(resultCallback, 2, mainActivity.validate(input)));
                return;
            }
        }
    }
}
