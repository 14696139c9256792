/*
 * Stand-in for the VPN's server side, which can't be had here. One program on 127.0.0.1:
 * - the HTTP API: /api/keys/validate (the accounts it was given, with the bytes their tunnels
 *   relayed; unknown or expired keys are refused with a reason), /api/update (the update it was
 *   given, its file under /files/), and the shared clipboard's store /api/clips (POST one, GET
 *   those of a room newer than since);
 * - the tunnel server over TLS (key from javax.net.ssl.keyStore): the X25519 handshake
 *   ([2][public] answered by [3][public]), the session key as UdpTunnel derives it, the frames of
 *   MimicApi.buildFrame, auth of the given keys (1), then TCP opens (2) and data (3) relayed both
 *   ways, keepalives (4) answered, UDP datagrams (5) relayed both ways, padding (7) read and dropped;
 * - a DNS answerer for the A records it was given.
 * Every target it is asked to open or send to is reached on targetHost (a setting, 127.0.0.1) at
 * the requested port, so it reaches only this machine.
 */
package stubs;

import android.util.Log;

import app.mimic.protocol.MimicApi;
import app.mimic.protocol.TcpForwarder;
import app.mimic.protocol.UdpTunnel;
import com.google.crypto.tink.subtle.X25519;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the HTTP handler, the tunnel acceptor, each tunnel connection with its pumps, and the DNS
 * loop on one cached thread pool. The key check and tunnel auth both read the same accounts map,
 * so an account put there serves both. The relayed counter that the tunnel adds to is what
 * validate reports back. close() stops the listeners, and shutdownNow interrupts the workers.
 */
public final class StubServer implements Closeable {
    /** An account: its label and plan fields as the API reports them; expiresAt in epoch seconds. */
    public static final class Account {
        public final String label;
        public final String planId;
        public final long expiresAt;
        /** The plan's limits given, by their API names (quota_daily_mb, …); those not given are null. */
        public final Map<String, Object> limits = new ConcurrentHashMap<>();
        /** The bytes its tunnel connections relayed, both ways, since the server started. */
        public final AtomicLong relayed = new AtomicLong();

        public Account(String label, String planId, long expiresAt) {
            this.label = label;
            this.planId = planId;
            this.expiresAt = expiresAt;
        }
    }

    public final String targetHost;
    public final Map<String, Account> accounts = new ConcurrentHashMap<>();
    public final Map<String, byte[]> dnsRecords = new ConcurrentHashMap<>();
    /** The API requests it has had, path and query. */
    public final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** How many frames of each type the tunnel server has read. */
    public final Map<Integer, Integer> framesRead = new ConcurrentHashMap<>();
    private final List<JSONObject> clips = new ArrayList<>();
    private volatile JSONObject update;
    private volatile byte[] updateFile;
    private final HttpServer http;
    private final ServerSocket tunnel;
    private final DatagramSocket dns;
    private final ExecutorService workers = Executors.newCachedThreadPool();

    /** Starts on 127.0.0.1; the DNS answerer on dnsPort (53 where the app's queries go). */
    public StubServer(String targetHost, int dnsPort) throws Exception {
        this.targetHost = targetHost;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::handleHttp);
        http.setExecutor(workers);
        http.start();
        tunnel = tlsContext().getServerSocketFactory().createServerSocket(0, 50, loopback);
        dns = new DatagramSocket(new InetSocketAddress(loopback, dnsPort));
        workers.submit(this::acceptTunnels);
        workers.submit(this::answerDns);
    }

    public String apiBase() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public int tunnelPort() {
        return tunnel.getLocalPort();
    }

    public void offerUpdate(int versionCode, String versionName, String changelog, byte[] file) throws Exception {
        updateFile = file;
        update = new JSONObject().put("version_code", versionCode).put("version_name", versionName)
                .put("url", apiBase() + "/files/mimic-" + versionName + ".apk").put("changelog", changelog);
    }

    private static SSLContext tlsContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    // ---- HTTP API ----

    private void handleHttp(HttpExchange exchange) throws java.io.IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (path.equals("/api/keys/validate")) {
                validate(exchange, query.get("key"));
            } else if (path.equals("/api/update") && update != null) {
                reply(exchange, 200, update.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/files/") && updateFile != null && path.equals(new java.net.URL(update.getString("url")).getPath())) {
                reply(exchange, 200, updateFile);
            } else if (path.equals("/api/clips") && exchange.getRequestMethod().equals("POST")) {
                JSONObject clip = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                synchronized (clips) {
                    clips.add(clip.put("id", clips.size() + 1));
                }
                reply(exchange, 200, "{}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/clips")) {
                JSONArray items = new JSONArray();
                synchronized (clips) {
                    for (JSONObject clip : clips) {
                        if (clip.getString("room").equals(query.get("room")) && clip.getLong("id") > Long.parseLong(query.get("since"))) {
                            items.put(clip);
                        }
                    }
                }
                reply(exchange, 200, new JSONObject().put("items", items).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            reply(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void validate(HttpExchange exchange, String key) throws Exception {
        Account account = key == null ? null : accounts.get(key);
        String refusal = account == null ? "unknown_key" : account.expiresAt * 1000 < System.currentTimeMillis() ? "expired" : null;
        JSONObject answer = new JSONObject().put("valid", refusal == null);
        if (refusal != null) {
            answer.put("reason", refusal);
        } else {
            long relayed = account.relayed.get();
            // Host, port and SNI are always this stub's own loopback tunnel and localhost. They
            // are not values stored with the account.
            answer.put("label", account.label).put("host", "127.0.0.1").put("port", tunnelPort()).put("sni", "localhost")
                    .put("plan_id", account.planId == null ? JSONObject.NULL : account.planId).put("expires_at", account.expiresAt)
                    .put("bytes_today", relayed).put("bytes_month", relayed);
            for (String limit : new String[] {"quota_daily_mb", "quota_monthly_mb", "rate_limit_kbps", "max_active_ips"}) {
                answer.put(limit, account.limits.getOrDefault(limit, JSONObject.NULL));
            }
        }
        reply(exchange, refusal == null ? 200 : 403, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- tunnel server ----

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                workers.submit(() -> serveTunnel(client));
            } catch (Exception e) {
                return;
            }
        }
    }

    /** One client connection: handshake, auth, then the frames until either side ends. */
    private void serveTunnel(Socket client) {
        Map<Integer, byte[]> udpPeers = new ConcurrentHashMap<>();
        Socket target = null;
        try (Socket tls = client; DatagramSocket udp = new DatagramSocket()) {
            InputStream in = tls.getInputStream();
            OutputStream out = tls.getOutputStream();
            byte[] hello = new byte[33];
            MimicApi.readFully(in, hello);
            byte[] privateKey = X25519.generatePrivateKey();
            byte[] answer = new byte[33];
            answer[0] = 3;
            System.arraycopy(X25519.publicFromPrivate(privateKey), 0, answer, 1, 32);
            out.write(answer);
            out.flush();
            Frames frames = new Frames(UdpTunnel.sessionKey(X25519.computeSharedSecret(privateKey, Arrays.copyOfRange(hello, 1, 33))), in, out);
            byte[] auth = frames.read();
            Account account = accounts.get(new String(auth, 1, auth.length - 1, StandardCharsets.UTF_8));
            if (frames.type != 1 || account == null || account.expiresAt * 1000 < System.currentTimeMillis()) {
                Log.i("StubServer", "tunnel auth refused");
                return;
            }
            workers.submit(() -> relayDatagrams(udp, udpPeers, frames, account));
            while (true) {
                byte[] data = frames.read();
                // Frames are counted only after auth, so the auth frame never shows in framesRead.
                // Types not handled below are counted and otherwise dropped.
                framesRead.merge((int) frames.type, 1, Integer::sum);
                if (frames.type == 2) {
                    target = open(data, frames, account);
                } else if (frames.type == 3 && target != null) {
                    target.getOutputStream().write(data);
                    account.relayed.addAndGet(data.length);
                } else if (frames.type == 4) {
                    frames.write((byte) 4, new byte[0]);
                } else if (frames.type == 5) {
                    int port = TcpForwarder.readUint16(data, 4);
                    udpPeers.put(port, Arrays.copyOfRange(data, 0, 8));
                    udp.send(new DatagramPacket(data, 8, data.length - 8, InetAddress.getByName(targetHost), port));
                    account.relayed.addAndGet(data.length - 8);
                }
            }
        } catch (Exception endOfConnection) {
            Log.d("StubServer", "tunnel connection ended: " + endOfConnection);
        } finally {
            closeQuietly(target);
        }
    }

    /** Opens a TCP target and pumps what it sends back as data frames; answers [0] or [1]. */
    private Socket open(byte[] address, Frames frames, Account account) throws Exception {
        Socket target = new Socket();
        try {
            target.connect(new InetSocketAddress(targetHost, TcpForwarder.readUint16(address, 4)), 5000);
        } catch (Exception refused) {
            frames.write((byte) 2, new byte[] {1});
            return null;
        }
        frames.write((byte) 2, new byte[] {0});
        workers.submit(() -> {
            byte[] buffer = new byte[16384];
            try (Socket source = target) {
                for (int read; (read = source.getInputStream().read(buffer)) > 0; ) {
                    frames.write((byte) 3, Arrays.copyOf(buffer, read));
                    account.relayed.addAndGet(read);
                }
            } catch (Exception ignored) {
                // the client or the target went away
            }
            frames.close();
        });
        return target;
    }

    /** Replies to relayed datagrams go back as frame 5: source address and port, client port, data. */
    private void relayDatagrams(DatagramSocket udp, Map<Integer, byte[]> peers, Frames frames, Account account) {
        byte[] buffer = new byte[65535];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] peer = peers.get(packet.getPort());
                if (peer != null) {
                    byte[] frame = Arrays.copyOf(peer, 8 + packet.getLength());
                    System.arraycopy(buffer, 0, frame, 8, packet.getLength());
                    frames.write((byte) 5, frame);
                    account.relayed.addAndGet(packet.getLength());
                }
            } catch (Exception closed) {
                return;
            }
        }
    }

    /** The frames of one connection under its session key. */
    private static final class Frames {
        final byte[] key;
        final InputStream in;
        final OutputStream out;
        long counter;
        byte type;

        Frames(byte[] key, InputStream in, OutputStream out) {
            this.key = key;
            this.in = in;
            this.out = out;
        }

        byte[] read() throws Exception {
            kotlin.Pair<Byte, byte[]> frame = MimicApi.readFrame(key, in);
            type = frame.getFirst();
            return frame.getSecond();
        }

        synchronized void write(byte type, byte[] data) throws java.io.IOException {
            out.write(MimicApi.buildFrame(key, type, counter++, data));
            out.flush();
        }

        void close() {
            closeQuietly(out);
        }
    }

    // ---- DNS ----

    private void answerDns() {
        byte[] buffer = new byte[512];
        while (!dns.isClosed()) {
            try {
                DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                dns.receive(query);
                byte[] reply = dnsAnswer(Arrays.copyOf(buffer, query.getLength()));
                dns.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            } catch (Exception closed) {
                return;
            }
        }
    }

    /** Answers one A question from the records; a name it doesn't hold gets NXDOMAIN. */
    private byte[] dnsAnswer(byte[] query) {
        StringBuilder name = new StringBuilder();
        int offset = 12;
        while (query[offset] != 0) {
            name.append(name.length() > 0 ? "." : "").append(new String(query, offset + 1, query[offset], StandardCharsets.US_ASCII));
            offset += query[offset] + 1;
        }
        // Skips the name's zero byte plus the two-byte QTYPE and QCLASS. Only the first question
        // is read and echoed, and the reply's question count is always 1.
        int questionEnd = offset + 5;
        byte[] address = dnsRecords.get(name.toString().toLowerCase());
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(query, 0, 2);
        reply.writeBytes(new byte[] {(byte) 0x81, (byte) (address == null ? 0x83 : 0x80), 0, 1, 0, (byte) (address == null ? 0 : 1), 0, 0, 0, 0});
        reply.write(query, 12, questionEnd - 12);
        if (address != null) {
            // Every hit is answered as an A record of class IN with a 60-second TTL, naming the
            // question by a pointer to offset 12. This happens even when the query asked for
            // another type such as AAAA, which a standard DNS server would answer with that type
            // or with no record.
            reply.writeBytes(new byte[] {(byte) 0xC0, 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4});
            reply.writeBytes(address);
        }
        return reply.toByteArray();
    }

    @Override
    public void close() {
        http.stop(0);
        closeQuietly(tunnel);
        dns.close();
        workers.shutdownNow();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ignored) {
            // already closed
        }
    }
}
