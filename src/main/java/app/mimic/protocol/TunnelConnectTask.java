/*
 * Opens the upstream tunnel for one TCP session, then releases the data the session buffered while
 * connecting. run() sends the destination address and port, marks the session ESTABLISHED, takes
 * and clears its pending chunks under the pendingData lock, forwards them in order and submits a
 * follow-up TunnelTask. If opening fails, the app gets an RST+ACK built from the stored sequence
 * and acknowledgment numbers, and the session is deactivated and removed from the forwarder's
 * table.
 */
package app.mimic.protocol;

import kotlin.collections.CollectionsKt;

import android.util.Log;

import java.util.List;

import vpn.forwarder.TunnelTask;

public final class TunnelConnectTask implements Runnable {
    public final int dstIp;
    public final long acknowledgment;
    public final Tunnel connection;
    public final TcpForwarder forwarder;
    public final TcpKey key;
    public final byte[] dstAddress;
    public final int dstPort;
    public final long sequence;
    public final TcpSession session;

    public TunnelConnectTask(Tunnel connection, byte[] dstAddress, int dstPort, TcpForwarder forwarder, int dstIp, TcpSession session, TcpKey key, long sequence, long acknowledgment) {
        this.connection = connection;
        this.dstAddress = dstAddress;
        this.dstPort = dstPort;
        this.forwarder = forwarder;
        this.dstIp = dstIp;
        this.session = session;
        this.key = key;
        this.sequence = sequence;
        this.acknowledgment = acknowledgment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Tunnel tunnel = this.connection;
        TcpForwarder tcpForwarder = this.forwarder;
        TcpSession tcpSession = this.session;
        TcpKey tcpKey = this.key;
        try {
            tunnel.sendSegment(dstAddress, dstPort);
            String ip = ((dstIp >>> 24) & 0xff) + "." + ((dstIp >>> 16) & 0xff) + "." + ((dstIp >>> 8) & 0xff) + "." + (dstIp & 0xff);
            Log.i("TcpForwarder", "[" + (tunnel instanceof DirectTunnel ? "direct" : "mimic") + "] open: " + ip + ":" + dstPort);
            List snapshot;
            synchronized (tcpSession.pendingData) {
                tcpSession.state = SessionState.ESTABLISHED;
                snapshot = CollectionsKt.toList(tcpSession.pendingData);
                tcpSession.pendingData.clear();
            }
            // The chunks are sent from the copy, outside the lock, in the order they were
            // buffered.
            for (byte[] chunk : (List<byte[]>) snapshot) {
                try {
                    tunnel.send(chunk);
                } catch (Exception unused) {
                    // On the first failed send the session is ended, its tunnel closed and the
                    // session removed. The remaining chunks are dropped and the follow-up task is
                    // not submitted.
                    tcpSession.active.set(false);
                    tunnel.close();
                    tcpForwarder.sessions.remove(tcpKey);
                    return;
                }
            }
            tcpForwarder.executor.submit(new TunnelTask(tcpForwarder, 7, tcpSession));
        } catch (Exception e) {
            Log.w("TcpForwarder", "tunnel connect failed: " + e.getMessage());
            // flags 0x14: RST + ACK
            TcpForwarder.sendTcpPacket(tcpForwarder, tcpKey.dstIp, tcpKey.dstPort, tcpKey.srcIp, tcpKey.srcPort, sequence, acknowledgment, 20, new byte[0]);
            tcpSession.active.set(false);
            tcpForwarder.sessions.remove(tcpKey);
        }
    }
}
