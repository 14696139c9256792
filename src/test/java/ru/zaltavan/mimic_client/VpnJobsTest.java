/*
 * Runs the VPN end to end. Phone drives the app's method calls, and its Device writes raw IPv4
 * packets into the tunnel interface. StubServer serves the key API and the tunnel endpoint, and
 * Targets serves a page and a UDP echo. The tests cover key validation, connecting, how TCP, UDP
 * and DNS are forwarded or answered locally, the periodic tickers, restarts and disconnecting.
 * Effects on the server are read through its requests and framesRead, which counts tunnel frames
 * by type, and the key "good" is valid for a day from setUp.
 */
package ru.zaltavan.mimic_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Device.ACK;
import static start.Device.FIN;
import static start.Device.PSH;
import static start.Device.RST;
import static start.Device.SYN;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mimic.protocol.ConnectionPool;
import app.mimic.protocol.ForwarderRestartTask;
import app.mimic.protocol.MimicApi;
import app.mimic.protocol.TcpForwarder;
import start.Device;
import start.Phone;
import start.Targets;
import stubs.ShadowProtectingVpnService;
import stubs.ShadowVpnServiceBuilder;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VpnJobsTest {
    private static final int OUTSIDE = 0xCB007107; // 203.0.113.7, outside the local networks
    private static final int LOCAL = 0x7F000001;
    /**
     * The DNS test sends its queries to this address on port 53 and expects the answers to come
     * back from it.
     */
    private static final int RESOLVER = 0x64400035;

    private StubServer server;
    private Targets targets;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        server = new StubServer("127.0.0.1", 53);
        server.accounts.put("good", new StubServer.Account("Home", "pro", System.currentTimeMillis() / 1000 + 86400));
        targets = new Targets(0, 0);
        phone = new Phone(server, line -> { });
    }

    @After
    public void tearDown() {
        phone.close();
        server.close();
        targets.close();
    }

    private Map<?, ?> validate(String key) {
        return (Map<?, ?>) phone.call("validate", Map.of("key", key));
    }

    /**
     * Sends an HTTP/1.0 GET from the app port through the device to the page server at the given
     * address and returns the whole reply as text. The page echoes "asked for" and the path.
     */
    private String fetch(int appPort, int address, String path) throws Exception {
        byte[] request = ("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        return new String(phone.device().tcpExchange(appPort, address, targets.pagePort(), request), StandardCharsets.UTF_8);
    }

    /** IPv4 and TCP checksums hold: each one's complement sum comes to 0xFFFF. */
    private static void assertChecksums(byte[] packet) {
        // The IPv4 header is taken as 20 bytes without options. The pseudo header sums the source
        // and destination addresses (bytes 12 to 19), protocol 6 and the TCP length, and that sum
        // then seeds the sum over the TCP segment.
        assertEquals(0xFFFF, onesComplementSum(packet, 0, 20, 0));
        int pseudo = onesComplementSum(packet, 12, 8, 6 + packet.length - 20);
        assertEquals(0xFFFF, onesComplementSum(packet, 20, packet.length - 20, pseudo));
    }

    private static int onesComplementSum(byte[] data, int offset, int length, int sum) {
        for (int i = 0; i < length; i += 2) {
            // Words are read big-endian, and an odd final byte gets a zero low byte. Carries are
            // folded back in until 16 bits remain, so 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
            sum += ((data[offset + i] & 0xFF) << 8) | (i + 1 < length ? data[offset + i + 1] & 0xFF : 0);
        }
        while ((sum >>> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >>> 16);
        }
        return sum;
    }

    private static void eventually(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds, then asserts once more so that a timeout fails
        // on the condition's last value.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private long pings() {
        // Counts the validation requests for the key "good", which the periodic ping sends.
        return server.requests.stream().filter(request -> request.startsWith("/api/keys/validate?key=good")).count();
    }

    private int frames(int type) {
        // Frame types the server never read count as 0.
        return server.framesRead.getOrDefault(type, 0);
    }

    @Test
    public void validatesKnownRefusesUnknownAndReportsNetworkErrors() {
        // A known key answers with 14 fields, including the tunnel host, port, SNI and plan. An
        // unknown key gives reason unknown_key. With the server closed, the answer is invalid with
        // network_error rather than an exception.
        Map<?, ?> known = validate("good");
        assertEquals(true, known.get("valid"));
        assertEquals("Home", known.get("label"));
        assertEquals("127.0.0.1", known.get("host"));
        assertEquals(server.tunnelPort(), known.get("port"));
        assertEquals("localhost", known.get("sni"));
        assertEquals("pro", known.get("plan_id"));
        assertEquals(14, known.size());
        assertEquals("unknown_key", validate("nosuch").get("reason"));
        server.close();
        Map<?, ?> down = validate("good");
        assertEquals(false, down.get("valid"));
        assertEquals("network_error", down.get("reason"));
    }

    @Test
    public void connectsAfterPermissionOrDirectlyAndCarriesTcpThroughTheTunnel() throws Exception {
        // The first connect asks for VPN permission, which is granted, and returns the key's
        // label.
        assertEquals("Home", phone.call("connect", Map.of("key", "good")));
        assertTrue(phone.events.contains("system: VPN permission asked, granted"));
        MimicVpnService service = MimicVpnService.instance;
        assertEquals("good", service.getAccessKey());
        assertEquals("127.0.0.1", service.host);
        assertEquals(server.tunnelPort(), service.port);
        assertEquals("localhost", service.sni);
        assertTrue(fetch(41000, OUTSIDE, "/pooled").contains("asked for /pooled"));
        // The first fetch goes through the pool. With the pool removed, the second fetch opens its
        // own tunnel. Each fetch adds one type 2 frame at the server.
        assertEquals(1, frames(2));
        service.tunnel.connectionPool = null;
        assertTrue(fetch(41001, OUTSIDE, "/fresh").contains("asked for /fresh"));
        assertEquals(2, frames(2));

        phone.call("disconnect", Map.of());
        phone.events.clear();
        // A connect after a disconnect does not ask for permission again.
        assertEquals("Home", phone.call("connect", Map.of("key", "good")));
        assertFalse(phone.events.contains("system: VPN permission asked, granted"));
        assertTrue(MimicVpnService.isRunning);
    }

    @Test
    public void refusedKeyConnectsWithAnEmptyKeyThatTheTunnelRefuses() throws Exception {
        phone.call("connect", Map.of("key", "good"));
        phone.call("disconnect", Map.of());
        // The refused key still returns "Home" and starts the service with an empty access key.
        // The device's SYN is answered with SYN|ACK, the reset follows when the tunnel refuses,
        // and no type 2 frame reaches the server.
        assertEquals("Home", phone.call("connect", Map.of("key", "nosuch")));
        assertEquals("", MimicVpnService.instance.getAccessKey());
        Device device = phone.device();
        assertEquals(SYN | ACK, Device.flags(device.connect(41002, OUTSIDE, targets.pagePort())));
        assertEquals(RST | ACK, Device.flags(device.next(41002, 10000)));
        assertEquals(0, frames(2));
    }

    @Test
    public void tcpSessionsShapeCloseResetAndFailToOpen() throws Exception {
        // At the MAX level, the request with its 2001-character path goes out as many frames: at
        // least 4 of type 3 and at least 4 of type 7.
        phone.activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.security_level", "MAX").commit();
        phone.call("connect", Map.of("key", "good"));
        String path = "/" + "x".repeat(2000);
        assertTrue(fetch(41003, OUTSIDE, path).contains("asked for " + path));
        assertTrue(frames(3) >= 4);
        assertTrue(frames(7) >= 4);

        Device device = phone.device();
        byte[] synAck = device.connect(41004, OUTSIDE, targets.pagePort());
        // The SYN-ACK's IPv4 and TCP checksums must hold. Its sequence number plus 1 is the ack
        // used in later segments.
        assertChecksums(synAck);
        long serverSeq = Device.seq(synAck) + 1;
        // After its SYN the device's sequence is 1001. A FIN sent there is answered with FIN|ACK
        // acknowledging 1002, since the FIN takes one sequence number. The ack field is at offset
        // 28: 20 bytes of IPv4 plus 8 into the TCP header.
        device.send(Device.tcp(41004, OUTSIDE, targets.pagePort(), 1001, serverSeq, FIN | ACK, new byte[0]));
        byte[] finAck = device.next(41004, 10000);
        assertEquals(FIN | ACK, Device.flags(finAck));
        assertEquals(1002, app.mimic.protocol.TcpForwarder.readInt32(finAck, 28));

        serverSeq = Device.seq(device.connect(41005, OUTSIDE, targets.pagePort())) + 1;
        // The pauses let the session settle before the reset and let the reset take hold before
        // the data. After the reset, the data gets no reply within 1 second.
        Thread.sleep(300);
        device.send(Device.tcp(41005, OUTSIDE, targets.pagePort(), 1001, serverSeq, RST, new byte[0]));
        Thread.sleep(300);
        device.send(Device.tcp(41005, OUTSIDE, targets.pagePort(), 1001, serverSeq, PSH | ACK, "GET / HTTP/1.0\r\n\r\n".getBytes()));
        assertNull(device.next(41005, 1000));

        int closedPort;
        // Binding and then closing a ServerSocket on port 0 gives a port nothing listens on. The
        // handshake is still answered, and a reset follows when the far side refuses.
        try (java.net.ServerSocket unused = new java.net.ServerSocket(0)) {
            closedPort = unused.getLocalPort();
        }
        assertEquals(SYN | ACK, Device.flags(device.connect(41006, OUTSIDE, closedPort)));
        assertEquals(RST | ACK, Device.flags(device.next(41006, 10000)));
    }

    @Test
    public void localNetworksBypassTheTunnel() throws Exception {
        phone.call("connect", Map.of("key", "good"));
        // Traffic to LOCAL goes straight out, so the TCP page and the UDP echo both work with no
        // type 2 or type 5 frames. The UDP reply has LOCAL as source, APP_IP as destination and
        // the echo port as source port, at offsets 12, 16 and 20.
        assertTrue(fetch(41007, LOCAL, "/direct").contains("asked for /direct"));
        byte[] reply = phone.device().udpExchange(41008, LOCAL, targets.echoPort(), "ping".getBytes());
        assertEquals("ping", new String(Device.payload(reply)));
        assertEquals(LOCAL, TcpForwarder.readInt32(reply, 12));
        assertEquals(Device.APP_IP, TcpForwarder.readInt32(reply, 16));
        assertEquals(targets.echoPort(), TcpForwarder.readUint16(reply, 20));
        assertEquals(0, frames(2) + frames(5));
        // A socket that can't connect (port 0) is closed, not left open.
        phone.device().send(Device.udp(41017, LOCAL, 0, "lost".getBytes()));
        eventually(() -> ShadowProtectingVpnService.lastProtected.isClosed());
    }

    @Test
    public void udpElsewhereGoesThroughTheRelay() throws Exception {
        phone.call("connect", Map.of("key", "good"));
        // UDP to OUTSIDE goes through the relay as one type 5 frame, and the reply carries OUTSIDE
        // and the echo port as its source.
        byte[] reply = phone.device().udpExchange(41009, OUTSIDE, targets.echoPort(), "relayed".getBytes());
        assertEquals("relayed", new String(Device.payload(reply)));
        assertEquals(OUTSIDE, TcpForwarder.readInt32(reply, 12));
        assertEquals(targets.echoPort(), TcpForwarder.readUint16(reply, 20));
        assertEquals(1, frames(5));
    }

    @Test
    public void dnsAnswersMimLocallyForwardsTheResolverAndRefusesDot() throws Exception {
        // The server's DNS table holds one address for example.com.
        server.dnsRecords.put("example.com", new byte[] {93, (byte) 184, (byte) 216, 34});
        phone.call("connect", Map.of("key", "good"));
        Device device = phone.device();
        // Names under .MIM are answered locally with 100.64.0.1. Other names go to the server, and
        // the reply comes back from RESOLVER on port 53.
        byte[] local = device.udpExchange(41010, RESOLVER, 53, Device.dnsQuery("files.MIM"));
        assertEquals("100.64.0.1", Device.dnsAddress(Device.payload(local)));
        byte[] forwarded = device.udpExchange(41011, RESOLVER, 53, Device.dnsQuery("example.com"));
        assertEquals("93.184.216.34", Device.dnsAddress(Device.payload(forwarded)));
        assertEquals(RESOLVER, TcpForwarder.readInt32(forwarded, 12));
        assertEquals(53, TcpForwarder.readUint16(forwarded, 20));
        // TCP to port 853, the DNS over TLS port, is reset at once. The reset acknowledges the SYN
        // with 1001.
        byte[] dot = device.connect(41012, RESOLVER, 853);
        assertEquals(RST | ACK, Device.flags(dot));
        assertEquals(1001, TcpForwarder.readInt32(dot, 28));
    }

    @Test
    public void tickersKeepAliveReportTrafficAndPingTheKey() throws Exception {
        // The stored access key is the one the periodic ping validates.
        phone.activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.vpn_access_key", "good").commit();
        phone.call("connect", Map.of("key", "good"));
        String page = fetch(41013, OUTSIDE, "/counted");
        phone.device().connect(41014, OUTSIDE, targets.pagePort());
        phone.device().udpExchange(41015, OUTSIDE, targets.echoPort(), "x".getBytes());
        TcpForwarder forwarder = MimicVpnService.instance.tunnel;
        // The download count is the page plus the 1-byte UDP echo of "x", hence page.length() + 1.
        assertEquals(page.length() + 1, forwarder.downloadBytes.get());

        // After 3 seconds, the last event reports that rx count, and notification 1 shows the
        // speeds starting with the down arrow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(phone.events.get(phone.events.size() - 1).contains("rx=" + (page.length() + 1) + " tx="));
        NotificationManager notifications = (NotificationManager) phone.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getNotification(1).extras.getString("android.text").startsWith("↓ "));

        // By 30 seconds in total, two type 4 frames have reached the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27));
        eventually(() -> frames(4) == 2);

        long pings = pings();
        // Five more minutes bring exactly one more ping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        eventually(() -> pings() == pings + 1);
    }

    @Test
    public void reconnectsWithADoublingDelayWhenTheForwarderDies() throws Exception {
        phone.call("connect", Map.of("key", "good"));
        MimicVpnService service = MimicVpnService.instance;
        // Closing the device side ends the forwarder. After 1500, a new interface is in place, the
        // delay stands at 2000 and traffic flows again.
        java.nio.channels.SocketChannel first = ShadowVpnServiceBuilder.device();
        phone.device().close();
        phone.run(1500);
        assertNotSame(first, ShadowVpnServiceBuilder.device());
        assertEquals(2000, service.reconnectDelayMs);
        assertTrue(fetch(41016, OUTSIDE, "/again").contains("asked for /again"));

        // A restart from 40000 would double to 80000, but the delay stops at 60000.
        service.reconnectDelayMs = 40000;
        new ForwarderRestartTask(0, service, MimicVpnService.class, "restart", "restart()V", 0).invoke();
        assertEquals(60000, service.reconnectDelayMs);
    }

    @Test
    public void disconnectStopsForwarderPoolTickersAndClipWorker() throws Exception {
        phone.call("connect", Map.of("key", "good"));
        TcpForwarder forwarder = MimicVpnService.instance.tunnel;
        ConnectionPool pool = forwarder.connectionPool;
        // Disconnect returns true and emits connected=false as the second-to-last event. The
        // forwarder, the pool, the clip worker and the service all report stopped.
        assertEquals(true, phone.call("disconnect", Map.of()));
        assertTrue(phone.events.get(phone.events.size() - 2).startsWith("state: connected=false"));
        assertFalse(forwarder.running.get());
        assertTrue(pool.closed);
        assertFalse(MimicApi.running);
        assertFalse(MimicVpnService.isRunning);
        int events = phone.events.size();
        // Ten minutes of main looper time add no events, so no ticker is left running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(events, phone.events.size());
    }
}
