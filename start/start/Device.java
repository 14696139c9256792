package start;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.mimic.protocol.TcpForwarder;

/**
 * The apps' side of the TUN device: writes IPv4 packets into the device end of the TUN, as the
 * apps' traffic would arrive, and reads back what the VPN writes to them.
 */
public final class Device implements Closeable {
    public static final int APP_IP = 0x0A000002;
    public static final int SYN = 2, RST = 4, PSH = 8, ACK = 16, FIN = 1;

    private final SocketChannel tun;
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

    public Device(SocketChannel tun) {
        this.tun = tun;
        Thread reader = new Thread(this::readPackets, "device");
        reader.setDaemon(true);
        reader.start();
    }

    /** Splits what the VPN writes into packets by their IPv4 total length. */
    private void readPackets() {
        ByteBuffer buffer = ByteBuffer.allocate(1 << 17);
        try {
            while (tun.read(buffer) >= 0) {
                buffer.flip();
                while (buffer.remaining() >= 4 && buffer.remaining() >= (buffer.getShort(buffer.position() + 2) & 0xFFFF)) {
                    byte[] packet = new byte[buffer.getShort(buffer.position() + 2) & 0xFFFF];
                    buffer.get(packet);
                    received.add(packet);
                }
                buffer.compact();
            }
        } catch (IOException closed) {
            // the TUN went away
        }
    }

    public boolean isOn(SocketChannel channel) {
        return tun == channel;
    }

    public synchronized void send(byte[] packet) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(packet);
        while (buffer.hasRemaining()) {
            tun.write(buffer);
        }
    }

    /** The next packet to the given app port, or null after the timeout. */
    public byte[] next(int appPort, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (byte[] packet; (packet = received.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) != null; ) {
            if (TcpForwarder.readUint16(packet, 22) == appPort) {
                return packet;
            }
        }
        return null;
    }

    public static byte[] ipv4(int protocol, int srcIp, int dstIp, byte[] segment) {
        byte[] packet = new byte[20 + segment.length];
        packet[0] = 0x45;
        TcpForwarder.writeShort(packet, 2, packet.length);
        packet[8] = 64;
        packet[9] = (byte) protocol;
        TcpForwarder.writeInt(packet, 12, srcIp);
        TcpForwarder.writeInt(packet, 16, dstIp);
        System.arraycopy(segment, 0, packet, 20, segment.length);
        return packet;
    }

    public static byte[] tcp(int srcPort, int dstIp, int dstPort, long seq, long ack, int flags, byte[] data) {
        byte[] segment = new byte[20 + data.length];
        TcpForwarder.writeShort(segment, 0, srcPort);
        TcpForwarder.writeShort(segment, 2, dstPort);
        TcpForwarder.writeInt(segment, 4, (int) seq);
        TcpForwarder.writeInt(segment, 8, (int) ack);
        segment[12] = 0x50;
        segment[13] = (byte) flags;
        TcpForwarder.writeShort(segment, 14, 65535);
        System.arraycopy(data, 0, segment, 20, data.length);
        return ipv4(6, APP_IP, dstIp, segment);
    }

    public static byte[] udp(int srcPort, int dstIp, int dstPort, byte[] data) {
        byte[] datagram = new byte[8 + data.length];
        TcpForwarder.writeShort(datagram, 0, srcPort);
        TcpForwarder.writeShort(datagram, 2, dstPort);
        TcpForwarder.writeShort(datagram, 4, datagram.length);
        System.arraycopy(data, 0, datagram, 8, data.length);
        return ipv4(17, APP_IP, dstIp, datagram);
    }

    public static int flags(byte[] packet) {
        return packet[33] & 0xFF;
    }

    public static long seq(byte[] packet) {
        return TcpForwarder.readInt32(packet, 24) & 0xFFFFFFFFL;
    }

    /** The TCP or UDP payload of a packet. */
    public static byte[] payload(byte[] packet) {
        int start = packet[9] == 6 ? 20 + ((packet[32] & 0xF0) >>> 2) : 28;
        return java.util.Arrays.copyOfRange(packet, start, packet.length);
    }

    /** Opens a connection as an app would; the answer to the SYN (SYN|ACK, or RST|ACK), or null. */
    public byte[] connect(int appPort, int dstIp, int dstPort) throws Exception {
        send(tcp(appPort, dstIp, dstPort, 1000, 0, SYN, new byte[0]));
        return next(appPort, 10000);
    }

    /** A whole request over TCP: connect, send, and read until the other side ends. */
    public byte[] tcpExchange(int appPort, int dstIp, int dstPort, byte[] request) throws Exception {
        byte[] synAck = connect(appPort, dstIp, dstPort);
        if (synAck == null || (flags(synAck) & RST) != 0) {
            throw new IOException("connection refused");
        }
        send(tcp(appPort, dstIp, dstPort, 1001, seq(synAck) + 1, PSH | ACK, request));
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        for (byte[] packet; (packet = next(appPort, 10000)) != null; ) {
            response.writeBytes(payload(packet));
            if ((flags(packet) & (FIN | RST)) != 0) {
                break;
            }
        }
        return response.toByteArray();
    }

    /** A datagram and its answer: the answer's packet, or null when none came. */
    public byte[] udpExchange(int appPort, int dstIp, int dstPort, byte[] data) throws Exception {
        send(udp(appPort, dstIp, dstPort, data));
        return next(appPort, 10000);
    }

    /** A DNS query for the A record of a name. */
    public static byte[] dnsQuery(String name) {
        ByteArrayOutputStream query = new ByteArrayOutputStream();
        query.writeBytes(new byte[] {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        for (String label : name.split("\\.")) {
            query.write(label.length());
            query.writeBytes(label.getBytes());
        }
        query.writeBytes(new byte[] {0, 0, 1, 0, 1});
        return query.toByteArray();
    }

    /** The address of a DNS answer's A record as text, or the answer's result code. */
    public static String dnsAddress(byte[] answer) {
        if ((answer[7] & 0xFF) == 0) {
            return "rcode " + (answer[3] & 0x0F);
        }
        int at = answer.length - 4;
        return (answer[at] & 0xFF) + "." + (answer[at + 1] & 0xFF) + "." + (answer[at + 2] & 0xFF) + "." + (answer[at + 3] & 0xFF);
    }

    @Override
    public void close() throws IOException {
        tun.close();
    }
}
