/*
 * Runs one of several jobs on a background thread or handler: the integer kind picks the job, and
 * the four untyped fields are cast to the types that job expects. Kind 0 sends one UDP datagram
 * for a TcpForwarder session. Kind 1 downloads an update APK, shows progress notifications and
 * hands the file to UpdateNotifier.installApk. Kind 2 forwards an error to a callback's delegate.
 * Kinds 3 to 5, and any other value, relay a WebViewClient event over a pigeon channel. Callers
 * must pass the arguments in the order and types the chosen kind casts them to, or run throws
 * ClassCastException before any work is done.
 */
package app.mimic.protocol

import android.app.NotificationManager
import android.content.Context
import android.net.http.SslError
import android.os.Environment
import android.os.Message
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import androidx.core.content.FileProvider

import app.errors.ErrorReporter
import app.messaging.ChannelMessenger
import app.pigeon.PigeonCall
import app.webview.InstanceStore
import app.webview.ReplyHandler
import app.webview.WebViewClientImpl
import channel.ResultCallback

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.URL

class DispatchTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val socket = first as DatagramSocket
                val data = second as ByteArray
                val session = third as TcpForwarder
                val peer = fourth as UdpKey
                try {
                    socket.send(DatagramPacket(data, data.size))
                    // The upload counter grows only after send returns, so bytes from a failed
                    // send are never counted.
                    session.uploadBytes.addAndGet(data.size.toLong())
                } catch (e: Exception) {
                    Log.d("TcpForwarder", "direct UDP send failed: " + e.message)
                    // A failed send is logged, and the socket goes to the session's
                    // udpSockets.release under its peer key, so the exception never leaves run.
                    session.udpSockets.release(peer, socket)
                }
            }
            1 -> {
                val context = first as Context
                val version = second as String?
                val notificationManager = third as NotificationManager
                val downloadUrl = fourth as String?
                val state = UpdateNotifier.updateState
                try {
                    // getExternalFilesDir returns null when shared storage is unavailable, so the
                    // app's internal files directory is used instead.
                    var outputFile = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    if (outputFile == null) outputFile = context.filesDir
                    // A null version is concatenated as the text "null", giving mimic-null.apk.
                    val file = File(outputFile, "mimic-" + version + ".apk")
                    // Passing -1 for both counts makes buildProgressNotification show an
                    // indeterminate bar until the first chunk arrives.
                    notificationManager.notify(3, UpdateNotifier.buildProgressNotification(context, version, -1, -1))
                    val connection = URL(downloadUrl).openConnection() as HttpURLConnection
                    connection.setConnectTimeout(30000)
                    connection.setReadTimeout(60000)
                    connection.connect()
                    // This is -1 when the server sends no Content-Length, which turns off both the
                    // percentage and the size check below.
                    val fileSize = connection.getContentLengthLong()
                    connection.getInputStream().use { input ->
                        FileOutputStream(file).use { output ->
                            var downloaded = 0L
                            // Starting at 0 makes the first chunk always pass the 100 ms check, so
                            // progress appears at once.
                            var lastNotifyTime = 0L
                            val byteData = ByteArray(32768)
                            while (true) {
                                val read = input.read(byteData)
                                if (read == -1) {
                                    break
                                }
                                output.write(byteData, 0, read)
                                downloaded += read
                                val now = System.currentTimeMillis()
                                // Updates are limited to one per 100 ms so the notification
                                // manager and main thread are not flooded once per 32 KB chunk.
                                if (now - lastNotifyTime > 100L) {
                                    // For example, 5,000,000 of 20,000,000 bytes gives 0.25, and
                                    // an unknown length always gives 0.0.
                                    val progress = if (fileSize > 0) downloaded.toDouble() / fileSize.toDouble() else 0.0
                                    UpdateNotifier.mainHandler.post(ProgressNotifier(progress, false))
                                    // Notification id 3 is reused, so each call replaces the
                                    // previous progress notification instead of adding a new one.
                                    notificationManager.notify(3, UpdateNotifier.buildProgressNotification(context, version, downloaded.toInt(), fileSize.toInt()))
                                    lastNotifyTime = now
                                }
                            }
                        }
                    }
                    // The streams were already closed by use, so only the connection is released
                    // here.
                    connection.disconnect()
                    // The check runs only when the length was known: 19,000,000 bytes written out
                    // of 20,000,000 throws, and the catch below handles it like any other download
                    // error.
                    if (fileSize > 0 && file.length() != fileSize) {
                        throw IOException("Incomplete download: " + file.length() + " of " + fileSize + " bytes")
                    }
                    notificationManager.cancel(3)
                    // The final 1.0 is posted only after the size check passed, so an incomplete
                    // file never reports full progress.
                    UpdateNotifier.mainHandler.post(ProgressNotifier(1.0, true))
                    Log.i("UpdateChecker", "download complete: " + file.length() + " bytes")
                    // The authority must match a FileProvider declared for the app and covering
                    // this directory, or getUriForFile throws and the catch reports a download
                    // error.
                    val apkUri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
                    UpdateNotifier.installApk(context, apkUri)
                } catch (disconnectErr: Exception) {
                    Log.e("UpdateChecker", "download error: " + disconnectErr.message)
                    // Cancelling id 3 removes the ongoing progress notification, which would
                    // otherwise stay visible after the failure.
                    notificationManager.cancel(3)
                    UpdateNotifier.mainHandler.post(DispatchTask2(3, disconnectErr))
                }
            }
            2 -> {
                val callback = first as ResultCallback
                val code = second as String?
                val message = third as String?
                val details = fourth
                // The error goes to the callback's delegate, not to the callback itself.
                val listener = callback.delegate as ResultCallback
                listener.error(code, message, details)
            }
            3 -> {
                val wrapper = first as WebViewClientImpl
                val view = second as WebView
                val dontResend = third as Message
                val resend = fourth as Message
                val manager = wrapper.api
                val onSuccess = DispatchFunction(11)
                val registrar = manager.registrar
                val listener = registrar.instanceManager as InstanceStore
                // A wrapper that is not in the instance store is reported as
                // missing-instance-error and no message is sent, so no WebView event is relayed
                // for it.
                if (!listener.containsInstance(wrapper)) {
                    ErrorReporter.report("missing-instance-error", "Callback to `WebViewClient.onFormResubmission` failed because native instance was not in the instance manager.", "")
                } else {
                    val messenger = registrar.binaryMessenger as ChannelMessenger
                    val codec = registrar.codec()
                    val channel = PigeonCall(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onFormResubmission", codec, null)
                    // The argument list keeps the order wrapper, view, then the two event objects,
                    // and the other WebView kinds below use the same order.
                    channel.send(listOf(wrapper, view, dontResend, resend), ReplyHandler(18, onSuccess))
                }
            }
            // Follows the same check-then-send steps as kind 3, but for SSL errors. The
            // SslErrorHandler goes into the message unchanged.
            4 -> {
                val wrapper = first as WebViewClientImpl
                val view = second as WebView
                val handler = third as SslErrorHandler
                val sslError = fourth as SslError
                val manager = wrapper.api
                val onSuccess = DispatchFunction(11)
                val registrar = manager.registrar
                val listener = registrar.instanceManager as InstanceStore
                if (!listener.containsInstance(wrapper)) {
                    ErrorReporter.report("missing-instance-error", "Callback to `WebViewClient.onReceivedSslError` failed because native instance was not in the instance manager.", "")
                } else {
                    val messenger = registrar.binaryMessenger as ChannelMessenger
                    val codec = registrar.codec()
                    val channel = PigeonCall(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedSslError", codec, null)
                    channel.send(listOf(wrapper, view, handler, sslError), ReplyHandler(19, onSuccess))
                }
            }
            // Follows the same steps for request errors, sending the failed request and its
            // WebResourceError.
            5 -> {
                val wrapper = first as WebViewClientImpl
                val view = second as WebView
                val request = third as WebResourceRequest
                val error = fourth as WebResourceError
                val manager = wrapper.api
                val onSuccess = DispatchFunction(11)
                val registrar = manager.registrar
                val listener = registrar.instanceManager as InstanceStore
                if (!listener.containsInstance(wrapper)) {
                    ErrorReporter.report("missing-instance-error", "Callback to `WebViewClient.onReceivedRequestError` failed because native instance was not in the instance manager.", "")
                } else {
                    val messenger = registrar.binaryMessenger as ChannelMessenger
                    val codec = registrar.codec()
                    val channel = PigeonCall(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", codec, null)
                    channel.send(listOf(wrapper, view, request, error), ReplyHandler(15, onSuccess))
                }
            }
            else -> {
                val wrapper = first as WebViewClientImpl
                val view = second as WebView
                val request = third as WebResourceRequest
                val response = fourth as WebResourceResponse
                val manager = wrapper.api
                val onSuccess = DispatchFunction(11)
                val registrar = manager.registrar
                val listener = registrar.instanceManager as InstanceStore
                if (!listener.containsInstance(wrapper)) {
                    ErrorReporter.report("missing-instance-error", "Callback to `WebViewClient.onReceivedHttpError` failed because native instance was not in the instance manager.", "")
                } else {
                    val messenger = registrar.binaryMessenger as ChannelMessenger
                    val codec = registrar.codec()
                    val channel = PigeonCall(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedHttpError", codec, null)
                    channel.send(listOf(wrapper, view, request, response), ReplyHandler(8, onSuccess))
                }
            }
        }
    }
}
