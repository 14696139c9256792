/*
 * Runs one background job for a MimicVpnService, chosen by kind. Kind 0 polls every 2 seconds
 * while MimicApi.running is true. It fetches clipboard entries through MimicApi and puts entries
 * from other devices on the system clipboard, storing its position as clip_last_seen in the
 * "mimic_vpn" preferences. Any other kind restarts the VPN tunnel once.
 */
package app.mimic.protocol

import android.content.ClipData
import android.content.ClipboardManager
import android.util.Log

import ru.zaltavan.mimic_client.MimicVpnService

class VpnWorker(val service: MimicVpnService, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                while (MimicApi.running) {
                    try {
                        val priv = MimicApi.readSecret(service)
                        val prefs = service.getSharedPreferences("FlutterSharedPreferences", 0)
                        // Nothing is fetched unless the clip_enabled flag is set and a secret
                        // exists, so such iterations only sleep.
                        if (prefs.getBoolean("flutter.clip_enabled", false) && priv != null) {
                            val key = MimicApi.deriveKey(priv)
                            val lastSeen = service.getSharedPreferences("mimic_vpn", 0).getLong("clip_last_seen", 0L)
                            val (items, newSeen) = MimicApi.fetchClips(key, lastSeen, priv)
                            val myId = MimicApi.deviceId(service)
                            val cm = service.getSystemService("clipboard") as ClipboardManager
                            // Each item replaces the primary clip, so with several items only the
                            // last one stays on the clipboard.
                            for (i in items) {
                                // Entries whose sender equals this device's id are skipped, so
                                // this device does not copy back its own clips.
                                if (!i.sender.equals(myId)) {
                                    try {
                                        cm.setPrimaryClip(ClipData.newPlainText("Mimic", i.text))
                                    } catch (_: Exception) {}
                                }
                            }
                            // The stored value is read again and only moved forward: stored 120
                            // and newSeen 100 leaves 120.
                            if (newSeen > service.getSharedPreferences("mimic_vpn", 0).getLong("clip_last_seen", 0L)) {
                                service.getSharedPreferences("mimic_vpn", 0).edit().putLong("clip_last_seen", newSeen).apply()
                            }
                        }
                    } catch (_: Exception) {}
                    try {
                        Thread.sleep(2000L)
                    } catch (_: InterruptedException) {
                        // Interruption during the sleep ends the loop and the thread even while
                        // running is still true.
                        return
                    }
                }
            }
            else -> {
                // Reconnects only while a service instance exists: the old tunnel is stopped and
                // cleared before startVpn builds a new one.
                if (MimicVpnService.instance != null) {
                    Log.i("MimicVpnService", "reconnecting...")
                    service.tunnel?.stop()
                    service.tunnel = null
                    service.startVpn(null)
                }
            }
        }
    }
}
