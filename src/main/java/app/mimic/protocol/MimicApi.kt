package app.mimic.protocol

import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import android.util.Base64
import android.util.Log
import java.io.EOFException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.net.ssl.SNIHostName
import java.net.Socket
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLSocket
import org.json.JSONObject
import crypto.RandomSource

/** A socket to the server, protected from the VPN, and the server name to present over TLS. */
class ProtectedSocket(val socket: Any, val serverName: Any)

/** The server's HTTP API and tunnel protocol, the shared clipboard, and the app's network facts. */
object MimicApi {
    /** While set, the shared-clipboard worker keeps polling. */
    @JvmField
    @Volatile
    var running = false

    /** The HTTP API's base URL, a setting of the run (system property mimic.api_base). */
    @JvmField
    var apiBase: String = System.getProperty("mimic.api_base", "")

    /** The resolver that DNS queries to the TUN's resolver go to (system property mimic.upstream_dns). */
    @JvmField
    var upstreamDns: Int = TcpForwarder.readInt32(InetAddress.getByName(System.getProperty("mimic.upstream_dns", "8.8.8.8")).address, 0)

    /** Private and reserved IPv4 networks, as (network, mask) pairs; traffic to them bypasses the tunnel. */
    @JvmField
    val localNets: IntArray = listOf(
        "0.0.0.0/8", "10.0.0.0/8", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12", "192.0.0.0/24",
        "192.168.0.0/16", "198.18.0.0/15", "224.0.0.0/4", "240.0.0.0/4",
    ).flatMap { cidr ->
        val (network, bits) = cidr.split('/')
        listOf(TcpForwarder.readInt32(InetAddress.getByName(network).address, 0), (-1L shl (32 - bits.toInt())).toInt())
    }.toIntArray()

    /** The address that names ending in "mim" resolve to: the server's side of the tunnel. */
    @JvmField
    val addressBytes = byteArrayOf(100, 64, 0, 1)

    /** BLAKE3's initialization vector. */
    @JvmField
    val constants = intArrayOf(
        0x6A09E667, -0x4498517B, 0x3C6EF372, -0x5AB00AC6,
        0x510E527F, -0x64FA9774, 0x1F83D9AB, 0x5BE0CD19,
    )

    /** BLAKE3's message word permutation between rounds. */
    @JvmField
    val permutation = intArrayOf(2, 6, 3, 10, 7, 0, 4, 13, 1, 11, 12, 5, 9, 14, 15, 8)

    /** BLAKE3's mixing function G on the state words a, b, c, d with the message words x, y. */
    @JvmStatic
    fun quarterRound(state: IntArray, a: Int, b: Int, c: Int, d: Int, x: Int, y: Int) {
        state[a] = state[a] + state[b] + x
        state[d] = Integer.rotateRight(state[d] xor state[a], 16)
        state[c] = state[c] + state[d]
        state[b] = Integer.rotateRight(state[b] xor state[c], 12)
        state[a] = state[a] + state[b] + y
        state[d] = Integer.rotateRight(state[d] xor state[a], 8)
        state[c] = state[c] + state[d]
        state[b] = Integer.rotateRight(state[b] xor state[c], 7)
    }

    @JvmStatic
    fun openApiConnection(path: String): HttpURLConnection {
        val connection = URL(apiBase + path).openConnection() as HttpURLConnection
        connection.connectTimeout = 10000
        connection.readTimeout = 15000
        return connection
    }

    @JvmStatic
    fun installedPackageNames(packageManager: PackageManager): Set<String> =
        packageManager.getInstalledPackages(0).map { it.packageName }.toSet()

    /** This install's id, made once and kept with the VPN settings. */
    @JvmStatic
    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences("mimic_vpn", 0)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("device_id", it).apply()
        }
    }

    /** Connects a TCP socket that protect() keeps outside the VPN. */
    @JvmStatic
    fun openSocket(service: VpnService, host: String, port: Int, sni: String?, purpose: String): ProtectedSocket {
        if (host.isEmpty()) throw UnknownHostException("$purpose: no server")
        val socket = Socket()
        if (!service.protect(socket)) Log.e("MimicProtocol", "$purpose: protect() failed")
        socket.connect(InetSocketAddress(host, port), 10000)
        return ProtectedSocket(socket, if (sni.isNullOrEmpty()) host else sni)
    }

    /** Presents the server name over TLS. */
    @JvmStatic
    fun configureSocket(ssl: SSLSocket, serverName: String) {
        val parameters = ssl.sslParameters
        parameters.serverNames = listOf(SNIHostName(serverName))
        ssl.sslParameters = parameters
    }

    @JvmStatic
    fun readFully(input: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) throw EOFException("stream ended after $offset of ${buffer.size} bytes")
            offset += read
        }
    }

    /** The body of an auth frame: the mode bytes, then the access key. */
    @JvmStatic
    fun makeAuth(accessKey: String, mode: ByteArray): ByteArray = mode + accessKey.toByteArray()

    /**
     * A frame: type, a 12-byte nonce (4 random bytes, then the counter), the 2-byte length of the
     * data, then the data sealed with ChaCha20-Poly1305 under the header (length + 16 bytes).
     */
    @JvmStatic
    fun buildFrame(key: ByteArray, type: Byte, counter: Long, data: ByteArray?): ByteArray {
        val body = data ?: ByteArray(0)
        val header = ByteArray(15)
        header[0] = type
        RandomSource.randomBytes(4).copyInto(header, 1)
        for (i in 0 until 8) header[5 + i] = (counter ushr (56 - 8 * i)).toByte()
        TcpForwarder.writeShort(header, 13, body.size)
        return header + cipher(Cipher.ENCRYPT_MODE, key, header).doFinal(body)
    }

    /** Opens a frame (header and sealed body in one array) and returns its data. */
    @JvmStatic
    fun decryptFrame(key: ByteArray, frame: ByteArray): ByteArray {
        val header = frame.copyOfRange(0, 15)
        return cipher(Cipher.DECRYPT_MODE, key, header).doFinal(frame, 15, frame.size - 15)
    }

    /** Reads the next frame from the stream and opens it: its type and data. */
    @JvmStatic
    fun readFrame(key: ByteArray, input: InputStream): Pair<Byte, ByteArray> {
        val header = ByteArray(15)
        readFully(input, header)
        val body = ByteArray(TcpForwarder.readUint16(header, 13) + 16)
        readFully(input, body)
        return Pair(header[0], decryptFrame(key, header + body))
    }

    private fun cipher(mode: Int, key: ByteArray, header: ByteArray): Cipher {
        val cipher = Cipher.getInstance("ChaCha20-Poly1305")
        cipher.init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(header.copyOfRange(1, 13)))
        cipher.updateAAD(header)
        return cipher
    }

    /** The 32-byte pairing secret of the shared clipboard, or null when it is missing or malformed. */
    @JvmStatic
    fun readSecret(context: Context): ByteArray? {
        val encoded = context.getSharedPreferences("FlutterSharedPreferences", 0)
            .getString("flutter.clip_pairing_secret", null) ?: return null
        return runCatching { Base64.decode(encoded, Base64.URL_SAFE) }.getOrNull()?.takeIf { it.size == 32 }
    }

    /** The key that seals the clips of a pairing secret. */
    @JvmStatic
    fun deriveKey(secret: ByteArray): ByteArray = sha256("mimic-clip-key".toByteArray() + secret)

    /** The clip store's room of a pairing secret: the devices that share the secret share it. */
    private fun room(secret: ByteArray): String =
        sha256("mimic-clip-room".toByteArray() + secret).joinToString("") { "%02x".format(it) }

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** Stores a clip, sealed with the secret's key, in the secret's room. */
    @JvmStatic
    fun postClip(context: Context, secret: ByteArray, text: String): Boolean {
        val sealed = buildFrame(deriveKey(secret), 9, System.currentTimeMillis(), text.toByteArray())
        val body = JSONObject().put("room", room(secret)).put("device_id", deviceId(context))
            .put("data", Base64.encodeToString(sealed, Base64.NO_WRAP))
        val connection = openApiConnection("/api/clips")
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        return connection.responseCode == 200
    }

    /** The clips of the key's room newer than lastSeen that open with the key, and the newest id. */
    @JvmStatic
    fun fetchClips(key: ByteArray, lastSeen: Long, secret: ByteArray): Pair<List<ClipItem>, Long> {
        val connection = openApiConnection("/api/clips?room=" + room(secret) + "&since=" + lastSeen)
        val items = JSONObject(connection.inputStream.bufferedReader().readText()).getJSONArray("items")
        val clips = ArrayList<ClipItem>()
        var newest = lastSeen
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            newest = maxOf(newest, item.getLong("id"))
            val text = runCatching { String(decryptFrame(key, Base64.decode(item.getString("data"), Base64.NO_WRAP))) }
                .getOrNull() ?: continue
            clips.add(ClipItem(item.getLong("id"), item.getString("device_id"), text))
        }
        return Pair(clips, newest)
    }
}
