/*
 * Connects a TUN device to outside networks: TCP sessions are tracked per TcpKey, UDP payloads
 * leave through protected DatagramSockets cached per flow in udpSockets, and replies are built
 * here as raw IPv4/TCP or IPv4/UDP packets written to the TUN output. Packet writes from any
 * thread are serialized on writeLock, and socket send and receive work runs on a cached thread
 * pool. stop() tears everything down in a fixed order. Static helpers read and write big-endian
 * integers and compute the ones' complement checksums.
 */
package app.mimic.protocol;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;

import android.os.ParcelFileDescriptor;
import android.system.StructPollfd;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import actions.ForwarderAction;
import common.SocketPool;
import listeners.ForwarderListener;
import ru.zaltavan.mimic_client.MimicVpnService;

public final class TcpForwarder {
    /**
     * Source of the input stream, the output stream and the poll descriptor, which all share its
     * FileDescriptor; stop closes it.
     */
    public final ParcelFileDescriptor tunFd;

    public final MimicVpnService vpnService;

    public final AtomicBoolean running;

    public final ConcurrentHashMap<TcpKey, TcpSession> sessions;

    public final FileOutputStream tunOutput;

    /**
     * Held across each whole-packet write so packets from writeTcpPacket and sendUdpPacket, called
     * from different threads, don't interleave on the TUN stream.
     */
    public final Object writeLock;

    public final ExecutorService executor;

    public final FileInputStream tunInput;

    public volatile UdpTunnel relayTunnel;

    public volatile ConnectionPool connectionPool;

    public int nextId;

    public final AtomicLong downloadBytes = new AtomicLong(0);

    public final AtomicLong uploadBytes = new AtomicLong(0);

    public final ConcurrentHashMap udpSocketMap = new ConcurrentHashMap();

    public final Object udpLock = new Object();

    public final SocketPool udpSockets;

    /**
     * Read timeout in milliseconds applied to every new UDP socket in sendUdp.
     */
    public final int udpTimeoutMs = 60000;

    public final StructPollfd tunPollFd;

    public TcpForwarder(ParcelFileDescriptor parcelFileDescriptor, MimicVpnService mimicVpnService) {
        this.tunFd = parcelFileDescriptor;
        this.vpnService = mimicVpnService;
        this.running = new AtomicBoolean(true);
        this.sessions = new ConcurrentHashMap();
        this.tunOutput = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
        this.writeLock = new Object();
        ExecutorService newCachedThreadPool = Executors.newCachedThreadPool();
        Intrinsics.checkNotNullExpressionValue(newCachedThreadPool, "newCachedThreadPool(...)");
        this.executor = newCachedThreadPool;
        this.tunInput = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
        this.udpSockets = new SocketPool(new DispatchFunction(4));
        StructPollfd structPollfd = new StructPollfd();
        structPollfd.fd = parcelFileDescriptor.getFileDescriptor();
        // Event mask 1 is POLLIN, so polling this entry waits until the TUN device has a packet to
        // read.
        structPollfd.events = (short) 1;
        this.tunPollFd = structPollfd;
    }

    /**
     * Big-endian split: 0x0A000001 becomes {10, 0, 0, 1}, the four-byte form
     * InetAddress.getByAddress takes in sendUdp.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) ((value >>> 24) & 255), (byte) ((value >>> 16) & 255), (byte) ((value >>> 8) & 255), (byte) (value & 255)};
    }

    /** Computes the checksum of a 20-byte IPv4 header. */
    public static int ipHeaderChecksum(byte[] header) {
        int sum = 0;
        // until(0, 20) stepped by 2 gives offsets 0, 2, … 18, so all ten 16-bit words are summed
        // and the offset + 1 < 20 test is always true; checksum bytes 10–11 must still be zero
        // when this runs.
        IntProgression range = RangesKt.step(RangesKt.until(0, 20), 2);
        int offset = range.getFirst();
        int last = range.getLast();
        int step = range.getStep();
        if ((step > 0 && offset <= last) || (step < 0 && last <= offset)) {
            do {
                sum += ((header[offset] & 255) << 8) | (offset + 1 < 20 ? header[offset + 1] & 255 : 0);
                if (offset == last) {
                    break;
                }
                offset += step;
            } while (true);
        }
        while (true) {
            // Carries are folded back in until the sum fits 16 bits, then complemented: 0x2ABCD
            // folds to 0xABCF and returns 0x5430.
            int carry = sum >>> 16;
            if (carry == 0) {
                return ~sum & 65535;
            }
            sum = (sum & 65535) + carry;
        }
    }

    /**
     * Big-endian; the array must hold four bytes from offset, two for readUint16.
     */
    public static int readInt32(byte[] data, int offset) {
        return ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16) | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
    }

    public static int readUint16(byte[] data, int offset) {
        // The masks stop sign extension, so bytes 0xFF 0xFE read as 65534, not a negative number.
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }

    public static void sendTcpPacket(TcpForwarder forwarder, int srcIp, int srcPort, int dstIp, int dstPort, long seq, long ack, int flags, byte[] payload) {
        // No options, so the TCP header written is the bare 20 bytes.
        byte[] options = PacketConstants.EMPTY_BYTES;
        forwarder.writeTcpPacket(srcIp, srcPort, dstIp, dstPort, seq, ack, flags, payload, options);
    }

    public static void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) ((value >>> 24) & 255);
        data[offset + 1] = (byte) ((value >>> 16) & 255);
        data[offset + 2] = (byte) ((value >>> 8) & 255);
        data[offset + 3] = (byte) (value & 255);
    }

    public static void writeShort(byte[] data, int offset, int value) {
        // Only the low 16 bits are kept: 0x12345 is written as 0x23 0x45.
        data[offset] = (byte) ((value >>> 8) & 255);
        data[offset + 1] = (byte) (value & 255);
    }

    public final ConnectionPool createConnectionPool() {
        ConnectionPool connectionPool = new ConnectionPool(new ForwarderAction(1, this), new DispatchFunction(5), new DispatchFunction(6), new ForwarderListener(1, this));
        // The pool is filled before it is returned, but it is not stored in connectionPool here,
        // so the caller must assign it for stop to close it.
        connectionPool.refill();
        return connectionPool;
    }

    /** Sends a UDP payload through a protected socket, creating and caching the socket per flow. */
    public final void sendUdp(int srcIp, int srcPort, int dstIp, int dstPort, byte[] payload, int replySrcIp) {
        DatagramSocket datagramSocket;
        InetAddress byAddress;
        // Sockets are cached per four-tuple, so each flow reuses one connected socket.
        UdpKey udpKey = new UdpKey(srcIp, srcPort, dstIp, dstPort);
        DatagramSocket newSocket = null;
        try {
            SocketPool pool = this.udpSockets;
            Object lock = pool.lock;
            // Lookup and creation share the pool lock, so two first packets of the same flow can't
            // both open a socket.
            synchronized (lock) {
                datagramSocket = (DatagramSocket) ((HashMap) pool.map).get(udpKey);
                if (datagramSocket == null) {
                    newSocket = new DatagramSocket();
                    // The socket is protected through the VPN service before it connects, so its
                    // traffic is kept off the VPN interface.
                    this.vpnService.protect(newSocket);
                    newSocket.setSoTimeout(this.udpTimeoutMs);
                    byAddress = InetAddress.getByAddress(intToBytes(dstIp));
                    newSocket.connect(byAddress, dstPort);
                    // The reply reader is started before the socket is cached; if submit throws,
                    // the catch closes the socket and nothing stays in the map.
                    this.executor.submit(new UdpReceiveTask(this, udpKey, newSocket, srcIp, srcPort, replySrcIp, dstPort));
                    ((HashMap) pool.map).put(udpKey, newSocket);
                    datagramSocket = newSocket;
                }
            }
        } catch (Exception e) {
            // Nothing is cached on failure and the new socket is closed, so the flow's next packet
            // tries again and this packet is dropped.
            if (newSocket != null) {
                newSocket.close();
            }
            Log.d("TcpForwarder", "direct UDP socket create failed: " + e.getMessage());
            return;
        }
        // The send itself runs on the executor outside the lock, so a slow send doesn't block
        // other flows' lookups.
        this.executor.submit(new DispatchTask(datagramSocket, payload, this, udpKey, 0));
    }

    /** Builds an IPv4/TCP packet with the given options and payload and writes it to the TUN device. */
    public final void writeTcpPacket(int srcIp, int srcPort, int dstIp, int dstPort, long seq, long ack, int flags, byte[] payload, byte[] options) {
        // Header length is 20 plus the options and must be a multiple of 4: the 4-byte MSS_OPTION
        // with a 100-byte payload gives 24, a total of 144, and data-offset byte 0x60.
        int tcpHeaderLength = (options.length + 40) - 20;
        int totalLength = options.length + 40 + payload.length;
        byte[] packet = new byte[totalLength];
        // 0x45 is IPv4 with a five-word header; byte 6 = 0x40 sets Don't Fragment, byte 8 is TTL
        // 64, byte 9 is protocol 6 (TCP).
        packet[0] = 69;
        writeShort(packet, 2, totalLength);
        packet[6] = 64;
        packet[8] = 64;
        packet[9] = 6;
        writeInt(packet, 12, srcIp);
        writeInt(packet, 16, dstIp);
        // Computed after both addresses are in place and while bytes 10–11 are still zero, as
        // ipHeaderChecksum requires.
        writeShort(packet, 10, ipHeaderChecksum(packet));
        writeShort(packet, 20, srcPort);
        writeShort(packet, 22, dstPort);
        // Sequence numbers are reduced to 32 bits, so 4294967301 is written as 5.
        writeInt(packet, 24, (int) (seq & 4294967295L));
        writeInt(packet, 28, (int) (4294967295L & ack));
        packet[32] = (byte) (((tcpHeaderLength / 4) << 4) & 240);
        packet[33] = (byte) flags;
        // Advertised window is fixed at 65535.
        writeShort(packet, 34, 65535);
        if (!(options.length == 0)) {
            ArraysKt.copyInto(options, packet, 40, 0, options.length);
        }
        ArraysKt.copyInto(payload, packet, options.length + 40, 0, payload.length);
        int segmentLength = tcpHeaderLength + payload.length;
        int offset = 20;
        int srcHigh = (srcIp >>> 16) & 65535;
        int srcLow = srcIp & 65535;
        int dstHigh = (dstIp >>> 16) & 65535;
        // Pseudo-header: addresses, protocol and TCP length
        int sum = srcHigh + srcLow + dstHigh + (dstIp & 65535) + 6 + segmentLength;
        // The loop sums the TCP segment from byte 20 while checksum bytes 36–37 are still zero; an
        // odd length pads the last byte, so a 23-byte segment ends with a word of byte << 8.
        int end = segmentLength + 20;
        while (offset < end) {
            int word = (packet[offset] & 255) << 8;
            if (offset + 1 < end) {
                word |= packet[offset + 1] & 255;
            }
            sum += word;
            offset += 2;
        }
        while (true) {
            int carry = sum >>> 16;
            if (carry == 0) {
                break;
            }
            sum = (65535 & sum) + carry;
        }
        // XOR with -1 complements the folded sum, and writeShort keeps only its low 16 bits.
        writeShort(packet, 36, (sum & 65535) ^ -1);
        synchronized (this.writeLock) {
            try {
                // Write failures are dropped and the packet is lost.
                this.tunOutput.write(packet);
            } catch (Exception ignored) {
            }
        }
    }

    /** Builds an IPv4/UDP packet without checksum and writes it to the TUN device. */
    public final void sendUdpPacket(int srcIp, int srcPort, int dstIp, int dstPort, byte[] payload) {
        // 20 IP bytes plus 8 UDP bytes: a 100-byte payload gives a total of 128 and a UDP length
        // of 108; bytes 26–27 stay zero, which IPv4 reads as no UDP checksum.
        int totalLength = payload.length + 28;
        byte[] packet = new byte[totalLength];
        packet[0] = 69;
        writeShort(packet, 2, totalLength);
        packet[6] = 64;
        packet[8] = 64;
        packet[9] = 17;
        writeInt(packet, 12, srcIp);
        writeInt(packet, 16, dstIp);
        writeShort(packet, 10, ipHeaderChecksum(packet));
        writeShort(packet, 20, srcPort);
        writeShort(packet, 22, dstPort);
        int udpLength = payload.length + 8;
        packet[24] = (byte) ((udpLength >> 8) & 255);
        packet[25] = (byte) (udpLength & 255);
        ArraysKt.copyInto(payload, packet, 28, 0, payload.length);
        synchronized (this.writeLock) {
            try {
                this.tunOutput.write(packet);
            } catch (Exception ignored) {
            }
        }
    }

    public final void stop() {
        // running is cleared first, then the TUN descriptor is closed, before sessions and sockets
        // are released.
        this.running.set(false);
        try {
            this.tunFd.close();
        } catch (Throwable error) {
            // A failed close is ignored.
        }
        for (TcpSession tcpSession : (Iterable<TcpSession>) this.sessions.values()) {
            // Each session is marked inactive before its tunnel closes.
            tcpSession.active.set(false);
            tcpSession.tunnel.close();
        }
        UdpTunnel udpTunnel = this.relayTunnel;
        if (udpTunnel != null) {
            udpTunnel.close();
        }
        this.relayTunnel = null;
        SocketPool pool = this.udpSockets;
        // Sockets are disposed and the map is cleared under the pool lock, so a concurrent
        // sendUdp can't pick up a disposed socket.
        synchronized (pool.lock) {
            DispatchFunction disposer = (DispatchFunction) pool.disposer;
            for (Object socket : ((HashMap) pool.map).values()) {
                disposer.invoke(socket);
            }
            ((HashMap) pool.map).clear();
        }
        ConnectionPool connectionPool = this.connectionPool;
        if (connectionPool != null) {
            connectionPool.closeAll();
        }
        this.connectionPool = null;
        // Runs last; it interrupts tasks still running and drops queued ones.
        this.executor.shutdownNow();
    }
}
