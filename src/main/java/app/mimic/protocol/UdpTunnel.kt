/*
 * Opens a TLS-wrapped TCP connection to the server, runs an X25519 key exchange over it, derives a
 * 32-byte session key, and sends an auth frame. Call connect before sendPacket; the lateinit
 * streams do not exist until then. sendPacket frames each payload with sharedKey and a counter
 * that connect resets. The volatile closed flag lets other threads skip a tunnel after close.
 */
package app.mimic.protocol

import android.util.Log
import com.google.crypto.tink.subtle.X25519
import crypto.RandomSource
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.InvalidKeyException
import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import ru.zaltavan.mimic_client.MimicVpnService

open class UdpTunnel(
    val service: MimicVpnService,
    val host: String,
    val port: Int,
    val sni: String,
    val accessKey: String
) {
    /**
     * Uninitialised until connect; close tolerates that because its socket close is wrapped in
     * runCatching.
     */
    lateinit var ssl: SSLSocket
    lateinit var ins: InputStream
    lateinit var outs: OutputStream
    @JvmField
    var sharedKey = ByteArray(32)
    /**
     * Each frame consumes one value; it is incremented only inside the lock in sendPacket.
     */
    var sendCounter = 0L
    @JvmField
    @Volatile
    var closed = false

    /**
     * The flag is set before the socket closes, so other threads can see closed before the socket
     * is gone.
     */
    fun close() {
        closed = true
        runCatching { ssl.close() }
    }

    fun connect() {
        val sslContext = SSLContext.getInstance("TLS").apply {
            // Null key and trust managers make the context use the platform defaults.
            init(null, null as Array<TrustManager>?, SecureRandom())
        }

        val connection = MimicApi.openSocket(service, host, port, sni, "UDP tunnel")
        val tcpSocket = connection.socket as Socket

        try {
            // TLS is layered over the already-connected socket with autoClose true, so closing ssl
            // also closes tcpSocket; the peer name is the resolved address, else host.
            ssl = sslContext.socketFactory.createSocket(
                tcpSocket,
                tcpSocket.inetAddress?.hostAddress ?: host,
                tcpSocket.port,
                true
            ) as SSLSocket
        } catch (e: Exception) {
            // If wrapping fails, the raw socket would otherwise stay open, so it is closed before
            // the error is rethrown.
            runCatching { tcpSocket.close() }
            throw e
        }
        MimicApi.configureSocket(ssl, connection.serverName as String)

        ssl.startHandshake()
        ins = ssl.inputStream
        outs = ssl.outputStream

        // --- X25519 handshake ---
        val clientPrivate = RandomSource.randomBytes(32)
        clientPrivate[0] = (clientPrivate[0].toInt() or 7).toByte()
        clientPrivate[31] = ((clientPrivate[31].toInt() and 63) or 128).toByte()
        if (clientPrivate.size != 32) {
            throw InvalidKeyException("Private key must have 32 bytes.")
        }

        val basePoint = ByteArray(32).also { it[0] = 9 }
        // The public key is the private scalar times the base point with u-coordinate 9.
        val clientPublic = X25519.computeSharedSecret(clientPrivate, basePoint)
        // Request layout: command byte 2, then the 32-byte public key in bytes 1 to 32.
        val handshakeLen = ByteArray(33).also {
            it[0] = 2
            clientPublic.copyInto(it, 1)
        }
        outs.write(handshakeLen)
        outs.flush()

        val responseLen = ByteArray(33)
        // Blocks until all 33 reply bytes arrive.
        MimicApi.readFully(ins, responseLen)

        val respCmd = responseLen[0]
        // Only reply command 3 is accepted; another byte, e.g. 5, fails as "0x5".
        if (respCmd != 3.toByte()) {
            throw Exception("UDP tunnel bad handshake resp: 0x${(respCmd.toInt() and 0xFF).toString(16)}")
        }

        val serverPublic = responseLen.copyOfRange(1, 33)
        // Combines the client private key with the server's public key from bytes 1 to 32.
        val sharedSecret = X25519.computeSharedSecret(clientPrivate, serverPublic)

        sharedKey = sessionKey(sharedSecret)
        // A new key starts its frames again at counter 0.
        sendCounter = 0L

        // --- UDP auth ---
        val authEnvelope = MimicApi.makeAuth(accessKey, byteArrayOf(0xFE.toByte()))
        // The auth envelope is the first frame under the new key, so it carries counter 0.
        sendPacket(1, authEnvelope)
        Log.i("MimicProtocol", "UDP tunnel ready")
    }

    fun sendPacket(cmd: Byte, data: ByteArray?) {
        // Locking on outs makes taking the counter, writing and flushing one step, so frames from
        // different threads reach the stream in counter order.
        synchronized(outs) {
            val frame = MimicApi.buildFrame(sharedKey, cmd, sendCounter++, data)
            outs.write(frame)
            outs.flush()
        }
    }

    companion object {
        /** The session key of an X25519 shared secret: its BLAKE3 hash. */
        @JvmStatic
        fun sessionKey(sharedSecret: ByteArray): ByteArray {
            // Вывод ключа сессии из общего секрета
            val BLOCK = ByteArray(64)
            // The secret fills the first bytes of the 64-byte block; the rest stays zero.
            sharedSecret.copyInto(BLOCK)

            val state = IntArray(16)
            for (i in 0 until 16) {
                // Each group of 4 bytes becomes one word, low byte first.
                state[i] = (BLOCK[i * 4].toInt() and 0xFF) or
                        ((BLOCK[i * 4 + 1].toInt() and 0xFF) shl 8) or
                        ((BLOCK[i * 4 + 2].toInt() and 0xFF) shl 16) or
                        ((BLOCK[i * 4 + 3].toInt() and 0xFF) shl 24)
            }

            val constants = MimicApi.constants
            // Words 0 to 7 come from constants, 8 to 11 repeat constants 0 to 3, and 12 to 15 are
            // fixed values.
            val chachaState = IntArray(16).apply {
                for (i in 0 until 8) this[i] = constants[i]
                this[8] = constants[0]; this[9] = constants[1]; this[10] = constants[2]; this[11] = constants[3]
                this[12] = 0; this[13] = 0; this[14] = 32; this[15] = 11
            }
            var current = IntArray(16) { state[it] }

            // 7 раундов
            for (i in 0 until 7) {
                // Each round runs four column and four diagonal quarter rounds, feeding the
                // message words in pairs; between rounds, but not after the last, the words are
                // reordered by MimicApi.permutation.
                MimicApi.quarterRound(chachaState, 0, 4, 8, 12, current[0], current[1])
                MimicApi.quarterRound(chachaState, 1, 5, 9, 13, current[2], current[3])
                MimicApi.quarterRound(chachaState, 2, 6, 10, 14, current[4], current[5])
                MimicApi.quarterRound(chachaState, 3, 7, 11, 15, current[6], current[7])
                MimicApi.quarterRound(chachaState, 0, 5, 10, 15, current[8], current[9])
                MimicApi.quarterRound(chachaState, 1, 6, 11, 12, current[10], current[11])
                MimicApi.quarterRound(chachaState, 2, 7, 8, 13, current[12], current[13])
                MimicApi.quarterRound(chachaState, 3, 4, 9, 14, current[14], current[15])
                if (i < 6) {
                    current = IntArray(16) { j -> current[MimicApi.permutation[j]] }
                }
            }

            // Each of words 0 to 7 is XORed with its partner 8 places later, and only those 8
            // words, or 32 bytes, are returned.
            for (i in 0 until 8) {
                chachaState[i] = chachaState[i] xor chachaState[i + 8]
                chachaState[i + 8] = chachaState[i + 8] xor constants[i]
            }

            // Words are written out low byte first, so output byte i is byte i % 4 of word i / 4.
            return ByteArray(32) { i ->
                ((chachaState[i / 4] ushr ((i % 4) * 8)) and 0xFF).toByte()
            }
        }
    }
}
