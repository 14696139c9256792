package app.mimic.protocol

import java.io.IOException
import java.util.concurrent.ThreadLocalRandom
import ru.zaltavan.mimic_client.MimicVpnService

/**
 * One TCP connection through the server: the handshake and frames of [UdpTunnel], then an open
 * frame (2) for the target and data frames (3) both ways. What it sends is shaped by the
 * [StealthProfile]: a random delay before each of the first frames, data cut into fragments, and a
 * padding frame (7) of random length after each data frame.
 */
class MimicProtocol(
    service: MimicVpnService,
    host: String?,
    port: Int,
    sni: String?,
    accessKey: String,
    val profile: StealthProfile?
) : UdpTunnel(service, host.orEmpty(), port, sni.orEmpty(), accessKey), Tunnel {
    private var framesSent = 0

    /** Opens the target through the server; connects first unless the pool already did. */
    override fun sendSegment(data: ByteArray, length: Int) {
        if (sendCounter == 0L) connect()
        sendFrame(2, data + byteArrayOf((length ushr 8).toByte(), length.toByte()))
        val reply = readFrame()
        if (reply.first != 2.toByte() || reply.second.firstOrNull() != 0.toByte()) {
            throw IOException("server could not open the target")
        }
    }

    override fun send(data: ByteArray) {
        val fragment = profile?.fragmentMaxBytes?.takeIf { it > 0 } ?: data.size.coerceAtLeast(1)
        for (start in data.indices step fragment) {
            sendFrame(3, data.copyOfRange(start, minOf(data.size, start + fragment)))
            val padding = profile?.paddingMaxBytes ?: 0
            if (padding > 0) sendFrame(7, ByteArray(ThreadLocalRandom.current().nextInt(padding + 1)))
        }
    }

    /** The next data from the target, or null once the connection has ended. */
    override fun receive(): ByteArray? {
        if (closed) return null
        val frame = runCatching { readFrame() }.getOrNull()
        return if (frame?.first == 3.toByte()) frame.second else null
    }

    fun sendFrame(type: Byte, data: ByteArray) {
        val profile = profile
        if (profile != null && framesSent < profile.jitterFirstFrames) {
            DispatchFunction(2).invoke(ThreadLocalRandom.current().nextLong(profile.jitterMinMs.toLong(), profile.jitterMaxMs + 1L))
        }
        framesSent++
        sendPacket(type, data)
    }

    /** The next frame's type and data, passing over keepalive answers (4) and padding (7). */
    private fun readFrame(): Pair<Byte, ByteArray> {
        while (true) {
            val frame = MimicApi.readFrame(sharedKey, ins)
            if (frame.first != 4.toByte() && frame.first != 7.toByte()) return frame
        }
    }
}
