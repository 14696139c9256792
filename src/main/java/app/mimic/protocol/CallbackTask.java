/*
 * Sends one clip off the UI thread. It posts the text sealed under the pairing secret, turns any
 * thrown exception into a failed send, and then reports the outcome on the activity's UI thread.
 */
package app.mimic.protocol;

import android.util.Log;

import ru.zaltavan.mimic_client.ClipSendActivity;

/** Sends the clipboard text to the shared clipboard and shows the outcome on the activity. */
public final class CallbackTask implements Runnable {
    public final byte[] secret;
    public final String text;
    public final ClipSendActivity activity;
    public final int mode;

    public CallbackTask(byte[] secret, String text, ClipSendActivity activity, int mode) {
        this.secret = secret;
        this.text = text;
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        boolean sent;
        try {
            sent = MimicApi.postClip(activity, secret, text);
        } catch (Exception e) {
            Log.w("ClipSend", "send failed: " + e.getMessage());
            sent = false;
        }
        activity.runOnUiThread(new ShareResultNotifier(activity, sent));
    }
}
