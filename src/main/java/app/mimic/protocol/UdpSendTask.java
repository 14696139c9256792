/*
 * Wraps one app UDP datagram in an addressed frame, sends it through the relay tunnel as type 5
 * and counts its payload into uploadBytes. On any failure the tunnel is detached from the
 * forwarder if it is still the current relay, then closed.
 */
package app.mimic.protocol;

import kotlin.collections.ArraysKt;

import android.util.Log;

public final class UdpSendTask implements Runnable {
    public final byte[] data;
    public final int srcPort;
    public final TcpForwarder forwarder;
    public final UdpTunnel session;
    public final int dstIp;
    public final int dstPort;

    public UdpSendTask(UdpTunnel session, TcpForwarder forwarder, int dstIp, int dstPort, int srcPort, byte[] data) {
        this.session = session;
        this.forwarder = forwarder;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
        this.srcPort = srcPort;
        this.data = data;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            // header: destination address (4 bytes), destination port (2), source port (2), then
            // the payload
            byte[] bigEndianBytes = TcpForwarder.intToBytes(dstIp);
            // Frame length is payload plus the 8-byte header; e.g. a 100-byte datagram gives a
            // 108-byte frame with the payload at offset 8.
            byte[] frame = new byte[data.length + 8];
            ArraysKt.copyInto(bigEndianBytes, frame, 0, 0, bigEndianBytes.length);
            TcpForwarder.writeShort(frame, 4, dstPort);
            TcpForwarder.writeShort(frame, 6, srcPort);
            ArraysKt.copyInto(data, frame, 8, 0, data.length);
            session.sendPacket((byte) 5, frame);
            // Only the payload is counted, not the 8 header bytes.
            forwarder.uploadBytes.addAndGet(data.length);
        } catch (Exception e) {
            Log.w("TcpForwarder", "proxy UDP send failed: " + e.getMessage());
            synchronized (forwarder.udpLock) {
                // The identity check under udpLock leaves in place a relay that has already been
                // replaced; this tunnel is closed either way.
                if (forwarder.relayTunnel == session) {
                    forwarder.relayTunnel = null;
                }
            }
            session.close();
        }
    }
}
