package app.mimic.protocol;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

public final class UdpReceiveTask implements Runnable {
    public final TcpForwarder forwarder;
    public final int localAddr;
    public final int localPort;
    public final int remoteAddr;
    public final int remotePort;
    public final UdpKey session;
    public final DatagramSocket socket;

    public UdpReceiveTask(TcpForwarder tcpForwarder, UdpKey udpKey, DatagramSocket datagramSocket, int i, int i2, int i3, int i4) {
        this.forwarder = tcpForwarder;
        this.session = udpKey;
        this.socket = datagramSocket;
        this.localPort = i;
        this.remotePort = i2;
        this.localAddr = i3;
        this.remoteAddr = i4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UdpKey udpKey = this.session;
        DatagramSocket datagramSocket = this.socket;
        int i = this.localPort;
        int i2 = this.remotePort;
        int i3 = this.localAddr;
        int i4 = this.remoteAddr;
        TcpForwarder tcpForwarder = this.forwarder;
        common.SocketPool d_2Var = tcpForwarder.udpSockets;
        // 65535 is the largest UDP datagram. The buffer is reused across receives, so each
        // datagram is copied to its exact length before being passed on.
        byte[] bArr = new byte[65535];
        try {
            // The loop ends when the forwarder stops, the socket closes, or receive throws.
            // Exceptions end it silently.
            while (tcpForwarder.running.get() && !datagramSocket.isClosed()) {
                DatagramPacket datagramPacket = new DatagramPacket(bArr, 65535);
                datagramSocket.receive(datagramPacket);
                tcpForwarder.downloadBytes.addAndGet(datagramPacket.getLength());
                byte[] copyOf = Arrays.copyOf(bArr, datagramPacket.getLength());
                // Arguments are passed as localAddr, remoteAddr, localPort, remotePort.
                tcpForwarder.sendUdpPacket(i3, i4, i, i2, copyOf);
            }
        } catch (Exception unused) {
        } finally {
            // Runs on every exit path, handing the key and socket back to udpSockets.
            d_2Var.release(udpKey, datagramSocket);
        }
    }
}
