package app.mimic.protocol;

import kotlin.collections.CollectionsKt;

import android.util.Log;

import java.util.List;

import vpn.forwarder.TunnelTask;

public final class TunnelConnectTask implements Runnable {
    public final int address;
    public final long acknowledgment;
    public final Tunnel connection;
    public final TcpForwarder forwarder;
    public final TcpKey key;
    public final byte[] payload;
    public final int port;
    public final long sequence;
    public final TcpSession tunnelState;

    public TunnelConnectTask(Tunnel tunnel, byte[] bArr, int i, TcpForwarder tcpForwarder, int i2, TcpSession tcpSession, TcpKey tcpKey, long j, long j2) {
        this.connection = tunnel;
        this.payload = bArr;
        this.port = i;
        this.forwarder = tcpForwarder;
        this.address = i2;
        this.tunnelState = tcpSession;
        this.key = tcpKey;
        this.sequence = j;
        this.acknowledgment = j2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Tunnel tunnel = this.connection;
        byte[] bArr = this.payload;
        int i = this.port;
        TcpForwarder tcpForwarder = this.forwarder;
        int i2 = this.address;
        TcpSession tcpSession = this.tunnelState;
        TcpKey tcpKey = this.key;
        long j = this.sequence;
        long j2 = this.acknowledgment;
        try {
            tunnel.sendSegment(bArr, i);
            String ip = ((i2 >>> 24) & 0xff) + "." + ((i2 >>> 16) & 0xff) + "." + ((i2 >>> 8) & 0xff) + "." + (i2 & 0xff);
            Log.i("TcpForwarder", "[" + (tunnel instanceof DirectTunnel ? "direct" : "mimic") + "] open: " + ip + ":" + i);
            List snapshot;
            // Switching to ESTABLISHED and taking the snapshot under one lock means no chunk is
            // both in the snapshot and still left in pendingData.
            synchronized (tcpSession.pendingData) {
                tcpSession.state = SessionState.ESTABLISHED;
                snapshot = CollectionsKt.toList(tcpSession.pendingData);
                tcpSession.pendingData.clear();
            }
            // Buffered chunks are flushed in their queued order, outside the lock.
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
            TcpForwarder.sendTcpPacket(tcpForwarder, tcpKey.dstIp, tcpKey.dstPort, tcpKey.srcIp, tcpKey.srcPort, j, j2, 20, new byte[0]);
            tcpSession.active.set(false);
            tcpForwarder.sessions.remove(tcpKey);
        }
    }
}
