/*
 * Relays replies from one outbound UDP socket back to the app until the forwarder stops running or
 * the socket closes. Each datagram's length is counted into downloadBytes and the datagram is
 * written back as a UDP packet to the original sender.
 */
package app.mimic.protocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public final class UdpReceiveTask implements Runnable {
    public final TcpForwarder forwarder;
    public final int replySrcIp;
    public final int srcIp;
    public final int dstPort;
    public final int srcPort;
    public final UdpKey key;
    public final DatagramSocket socket;

    public UdpReceiveTask(TcpForwarder forwarder, UdpKey key, DatagramSocket socket, int srcIp, int srcPort, int replySrcIp, int dstPort) {
        this.forwarder = forwarder;
        this.key = key;
        this.socket = socket;
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.replySrcIp = replySrcIp;
        this.dstPort = dstPort;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // One buffer sized for the largest UDP datagram is reused for every receive, so the copy
        // below trims each packet to its received length before it is handed on.
        byte[] buffer = new byte[65535];
        try {
            while (forwarder.running.get() && !socket.isClosed()) {
                DatagramPacket datagramPacket = new DatagramPacket(buffer, 65535);
                socket.receive(datagramPacket);
                forwarder.downloadBytes.addAndGet(datagramPacket.getLength());
                byte[] datagram = Arrays.copyOf(buffer, datagramPacket.getLength());
                // The reply goes to the app from replySrcIp and the port it sent to.
                forwarder.sendUdpPacket(replySrcIp, dstPort, srcIp, srcPort, datagram);
            }
        } catch (Exception unused) {
        } finally {
            // Runs on every exit path, handing the key and socket back to udpSockets.
            forwarder.udpSockets.release(key, socket);
        }
    }
}
