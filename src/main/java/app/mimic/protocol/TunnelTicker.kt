/*
 * Runs one of three periodic jobs chosen by kind, each rescheduling itself on service.handler
 * after its work. Kind 0 restarts a TunnelTask every 300 s when an access key is stored. Kind 1
 * queues a DispatchTask2 every 30 s for the open relay tunnel and for each live session. Any other
 * kind recomputes speeds every 3 s from the tunnel's byte counters against baselines kept on the
 * service, updating the notification and broadcasting state only when the shown text changes.
 */
package app.mimic.protocol

import android.app.NotificationManager
import android.content.Context
import android.os.SystemClock
import ru.zaltavan.mimic_client.MimicVpnService
import status.VpnStateBroadcaster
import vpn.forwarder.TunnelTask

/**
 * kind selects the job: 0, 1, or any other value. Nothing in run stops the reposting, so one
 * posted ticker keeps running while the handler is live.
 */
class TunnelTicker(val service: MimicVpnService, val kind: Int) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val prefs = service.getSharedPreferences("FlutterSharedPreferences", android.content.Context.MODE_PRIVATE)
                val accessKey = prefs.getString("flutter.vpn_access_key", null)
                // A missing or empty key only skips the task; the ticker is still reposted below.
                if (!accessKey.isNullOrEmpty()) {
                    Thread(TunnelTask(
                        service,
                        5,
                        accessKey
                    )).start()
                }
                service.handler.postDelayed(this, 300000L)
            }
            1 -> {
                val tunnel = service.tunnel
                if (tunnel != null) {
                    // The relay tunnel is dispatched only when it exists and is not closed.
                    tunnel.relayTunnel?.takeIf { !it.closed }?.let { udp ->
                        tunnel.executor.submit(DispatchTask2(0, udp))
                    }
                    tunnel.sessions.values.forEach { session ->
                        if (session.active.get() && session.state == SessionState.ESTABLISHED) {
                            val sessionTunnel = session.tunnel as? MimicProtocol
                            sessionTunnel?.let { t ->
                                tunnel.executor.submit(DispatchTask2(1, t))
                            }
                        }
                    }
                }
                service.handler.postDelayed(this, 30000L)
            }
            else -> {
                val tunnel = service.tunnel
                if (tunnel != null) {
                    val now = SystemClock.elapsedRealtime()
                    // connectedAt is reset each tick, so this is seconds since the previous tick;
                    // the 0.001 floor keeps the division below finite.
                    var elapsed = (now - service.connectedAt) / 1000.0
                    if (elapsed < 0.001) elapsed = 0.001

                    val totalRx = tunnel.downloadBytes.get()
                    val totalTx = tunnel.uploadBytes.get()
                    // Rates are bytes per second over the last interval, e.g. 300000 new bytes
                    // over 3.0 s gives 100000.
                    var downloadSpeed = ((totalRx - service.lastRxBytes) / elapsed).toLong()
                    var uploadSpeed = ((totalTx - service.lastTxBytes) / elapsed).toLong()
                    // Totals can fall below the stored baseline, for example if the counters
                    // restart, so negative rates become 0.
                    if (downloadSpeed < 0L) downloadSpeed = 0L
                    if (uploadSpeed < 0L) uploadSpeed = 0L

                    // Moving the baseline forward makes the next tick measure only its own
                    // interval.
                    service.lastRxBytes = totalRx
                    service.lastTxBytes = totalTx
                    service.connectedAt = now

                    val status = "↓ ${MimicVpnService.formatSpeed(downloadSpeed)}  ↑ ${MimicVpnService.formatSpeed(uploadSpeed)}"
                    // Identical text skips both the notify call and the broadcast; id 1 replaces
                    // the same notification each time.
                    if (status != service.statusMessage) {
                        service.statusMessage = status
                        val notificationManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.notify(
                            1,
                            service.buildNotification(downloadSpeed, uploadSpeed, totalRx, totalTx)
                        )
                        VpnStateBroadcaster.broadcast(service, true, downloadSpeed, uploadSpeed, totalRx, totalTx)
                    }
                }
                service.handler.postDelayed(this, 3000L)
            }
        }
    }
}
