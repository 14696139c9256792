/*
 * Reads a text extra and a notification id from the launching intent, copies non-empty text to the
 * system clipboard as plain text with a short confirmation toast, cancels the given notification,
 * and finishes at once with no transition animation, so the activity never appears on screen.
 */
package ru.zaltavan.mimic_client

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.widget.Toast

/**
 * Невидимая Activity: кладёт текст из intent в буфер обмена,
 * снимает уведомление и закрывается.
 */
class ClipReceiveActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = intent.getStringExtra("clip_text")
        // A missing id falls back to -1, which the check below treats as "no notification to
        // cancel".
        val notifId = intent.getIntExtra("clip_notif_id", -1)

        if (!text.isNullOrEmpty()) {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Mimic", text))
            Toast.makeText(this, "Скопировано — вставьте (Ctrl/⌘ V)", Toast.LENGTH_SHORT).show()
        }
        if (notifId >= 0) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(notifId)
        }
        finish()
        overridePendingTransition(0, 0)
    }
}
