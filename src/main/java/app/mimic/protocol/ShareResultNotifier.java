/*
 * Shows the send result on the clip-send screen through showSentFeedback, with one message for
 * success and another for failure.
 */
package app.mimic.protocol;

import ru.zaltavan.mimic_client.ClipSendActivity;

public final class ShareResultNotifier implements Runnable {
    public final ClipSendActivity activity;
    public final boolean success;

    public ShareResultNotifier(ClipSendActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override
    public final void run() {
        String str = this.success ? "Отправлено на другие устройства ✓" : "Не удалось отправить";
        activity.showSentFeedback(str);
    }
}
