/*
 * Handles the two buttons of the clip-send screen. Mode 0 reads the pairing secret from the app's
 * shared preferences. If the secret decodes to exactly 32 bytes, it disables the send button,
 * shows a sending label and starts a background thread that runs a CallbackTask with the secret
 * and the clipboard text. Any other mode just finishes the activity. In mode 0, if the activity
 * holds no clipboard text, nothing happens.
 */
package app.mimic.protocol;

import kotlin.jvm.internal.Intrinsics;

import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import ru.zaltavan.mimic_client.ClipSendActivity;

public final class ClipClickListener implements View.OnClickListener {
    public final int mode;
    public final ClipSendActivity activity;

    public ClipClickListener(ClipSendActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        byte[] secret;
        switch (this.mode) {
            case 0:
                String clipboardText = activity.clipboardText;
                if (clipboardText != null) {
                    String string = activity.getSharedPreferences("FlutterSharedPreferences", 0).getString("flutter.clip_pairing_secret", null);
                    // The pairing secret is stored URL-safe Base64 encoded and must be 32 bytes long.
                    if (string != null) {
                        try {
                            // A decoding exception is treated like a wrong length: secret becomes
                            // null and the user gets the setup message instead of a send.
                            secret = Base64.decode(string, 8);
                            if (secret.length != 32) {
                                secret = null;
                            }
                        } catch (Exception e) {
                            secret = null;
                        }
                    } else {
                        secret = null;
                    }
                    if (secret == null) {
                        activity.showSentFeedback("Сначала настрой «Буфер»");
                        return;
                    }
                    View sendView = activity.sendBtn;
                    if (sendView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sendBtn");
                        throw null;
                    }
                    // The button is disabled before the thread starts, so a second tap cannot
                    // start a parallel send while this one is running.
                    sendView.setEnabled(false);
                    TextView textView = activity.sendBtn;
                    if (textView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sendBtn");
                        throw null;
                    }
                    textView.setText("Отправляю…");
                    // The work runs on a new thread, so onClick returns to the UI thread at once.
                    new Thread(new CallbackTask(secret, clipboardText, activity, 0)).start();
                    return;
                }
                return;
            default:
                activity.finish();
                return;
        }
    }
}
