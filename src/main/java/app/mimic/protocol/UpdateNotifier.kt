/*
 * Starts and reports the in-app update download. startDownload creates the "mimic_update"
 * notification channel if it is missing, then starts a thread running DispatchTask kind 1. That
 * task calls buildProgressNotification for each progress notification, posts results through
 * mainHandler, and calls installApk once the file is complete.
 */
package app.mimic.protocol

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper

import channel.ResultCallback

object UpdateNotifier {
    /**
     * Volatile so the download thread sees a value written from another thread.
     */
    @Volatile
    @JvmField
    var updateState: ResultCallback? = null

    /**
     * Bound to the main looper, so runnables the download thread posts here run on the main
     * thread.
     */
    @JvmField
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun startDownload(ctx: Context, downloadUrl: String?, tag: String?) {
        val notificationManager = ctx.getSystemService("notification") as NotificationManager
        // The channel is created once. Later calls reuse it, and importance 3 is
        // IMPORTANCE_DEFAULT.
        if (notificationManager.getNotificationChannel("mimic_update") == null) {
            val channel = NotificationChannel("mimic_update", "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f", 3)
            channel.setDescription("\u0423\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f \u043e\u0431 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f\u0445")
            notificationManager.createNotificationChannel(channel)
        }
        val nm = ctx.getSystemService("notification") as NotificationManager
        // The arguments follow kind 1's casts: context first, version second, notification manager
        // third, URL fourth.
        Thread(DispatchTask(ctx, tag, nm, downloadUrl, 1)).start()
    }

    @JvmStatic
    fun buildProgressNotification(ctx: Context, tag: String?, downloaded: Int, total: Int): Notification {
        // The product is taken in Long because downloaded * 100 overflows Int above about 21 MB.
        // For example, 5,000,000 of 20,000,000 gives 500,000,000 / 20,000,000 = 25.
        val pct = if (total > 0) ((downloaded * 100L) / total).toInt() else 0
        val statusText = if (total > 0) "" + pct + "%" else "\u0417\u0430\u0433\u0440\u0443\u0436\u0430\u0435\u043c\u2026"
        // An unknown total (0 or less) makes the bar indeterminate, and setOnlyAlertOnce keeps
        // repeated updates silent.
        return Notification.Builder(ctx, "mimic_update").setSmallIcon(2131165317).setContentTitle("Mimic $tag").setContentText(statusText).setOngoing(true).setOnlyAlertOnce(true).setProgress(100, pct, total <= 0).build()
    }

    @JvmStatic
    fun installApk(ctx: Context, apkUri: Uri) {
        // Without install permission the APK URI is stored under pending_apk_uri and the user is
        // sent to the unknown-sources screen, so no install starts in this call.
        if (!ctx.getPackageManager().canRequestPackageInstalls()) {
            ctx.getSharedPreferences("mimic_update", 0).edit().putString("pending_apk_uri", apkUri.toString()).apply()
            val intent = Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + ctx.getPackageName()))
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            return
        }
        val intent = Intent("android.intent.action.VIEW")
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
        // NEW_TASK is needed because ctx may not be an Activity, and the read grant lets the
        // installer open the content URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(intent)
    }
}
