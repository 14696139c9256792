package app.mimic.protocol;

import kotlin.collections.ArraysKt;

import android.util.Log;

public final class UdpSendTask implements Runnable {
    public final byte[] data;
    public final int dstPort;
    public final TcpForwarder forwarder;
    public final UdpTunnel session;
    public final int sessionId;
    public final int srcPort;

    public UdpSendTask(UdpTunnel udpTunnel, TcpForwarder tcpForwarder, int i, int i2, int i3, byte[] bArr) {
        this.session = udpTunnel;
        this.forwarder = tcpForwarder;
        this.sessionId = i;
        this.srcPort = i2;
        this.dstPort = i3;
        this.data = bArr;
    }

    @Override // java.lang.Runnable
    public final void run() {
        UdpTunnel udpTunnel = this.session;
        TcpForwarder tcpForwarder = this.forwarder;
        int i = this.sessionId;
        int i2 = this.srcPort;
        int i3 = this.dstPort;
        byte[] bArr = this.data;
        try {
            // header: session id (4 bytes), source port (2), destination port (2), then the payload
            byte[] bigEndianBytes = TcpForwarder.intToBytes(i);
            byte[] bArr2 = new byte[bArr.length + 8];
            ArraysKt.copyInto(bigEndianBytes, bArr2, 0, 0, bigEndianBytes.length);
            TcpForwarder.writeShort(bArr2, 4, i2);
            TcpForwarder.writeShort(bArr2, 6, i3);
            ArraysKt.copyInto(bArr, bArr2, 8, 0, bArr.length);
            udpTunnel.sendPacket((byte) 5, bArr2);
            // Only payload bytes are counted, not the 8-byte header, and only after the send
            // succeeded.
            tcpForwarder.uploadBytes.addAndGet(bArr.length);
        } catch (Exception e) {
            Log.w("TcpForwarder", "proxy UDP send failed: " + e.getMessage());
            synchronized (tcpForwarder.udpLock) {
                // relayTunnel is cleared only if it still points to this tunnel, so a replacement
                // set meanwhile is kept.
                if (tcpForwarder.relayTunnel == udpTunnel) {
                    tcpForwarder.relayTunnel = null;
                }
            }
            udpTunnel.close();
        }
    }
}
