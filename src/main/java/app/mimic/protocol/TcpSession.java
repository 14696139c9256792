/*
 * Mutable state of one forwarded TCP connection: its TcpKey, the Tunnel carrying its bytes, both
 * sides' sequence numbers, an active flag, a queue of pending data and a SessionState. The
 * constructor always starts a session active, in CONNECTING, with an empty queue. The volatile
 * fields let other threads see updates, and TcpForwarder.stop clears active before closing the
 * tunnel.
 */
package app.mimic.protocol;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

public final class TcpSession {
    public final TcpKey key;

    public final Tunnel tunnel;

    /**
     * Kept as long so unsigned 32-bit sequence values fit; writeTcpPacket masks them to the low 32
     * bits when writing.
     */
    public volatile long clientSeq;

    public volatile long serverSeq;

    public final AtomicBoolean active;

    public final ArrayDeque pendingData;

    public volatile SessionState state;

    public TcpSession(TcpKey key, Tunnel tunnel, long clientSeq, long serverSeq) {
        AtomicBoolean atom = new AtomicBoolean(true);
        SessionState initialState = SessionState.CONNECTING;
        ArrayDeque queue = new ArrayDeque();
        Intrinsics.checkNotNullParameter(initialState, "state");
        this.key = key;
        this.tunnel = tunnel;
        this.clientSeq = clientSeq;
        this.serverSeq = serverSeq;
        this.active = atom;
        this.state = initialState;
        this.pendingData = queue;
    }

    /**
     * Compares every field, including the sequence numbers and state; AtomicBoolean doesn't
     * override equals, so two sessions are equal only if they share the same active instance.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TcpSession)) {
            return false;
        }
        TcpSession other = (TcpSession) obj;
        if (!Intrinsics.areEqual(this.key, other.key)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tunnel, other.tunnel)) {
            return false;
        }
        if (this.clientSeq != other.clientSeq) {
            return false;
        }
        if (this.serverSeq != other.serverSeq) {
            return false;
        }
        if (!Intrinsics.areEqual(this.active, other.active)) {
            return false;
        }
        if (this.state != other.state) {
            return false;
        }
        return Intrinsics.areEqual(this.pendingData, other.pendingData);
    }

    public final int hashCode() {
        // Depends on mutable fields, so the value changes when a sequence number, the state or the
        // queue contents change.
        return this.pendingData.hashCode() + ((this.state.hashCode() + ((this.active.hashCode() + ((Long.hashCode(this.serverSeq) + ((Long.hashCode(this.clientSeq) + ((this.tunnel.hashCode() + (this.key.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        TcpKey key = this.key;
        Tunnel tunnel = this.tunnel;
        long clientSeq = this.clientSeq;
        long serverSeq = this.serverSeq;
        AtomicBoolean atomicBoolean = this.active;
        SessionState sessionState = this.state;
        ArrayDeque pendingData = this.pendingData;
        return "TcpSession(key=" + key + ", tunnel=" + tunnel + ", clientSeq=" + clientSeq + ", serverSeq=" + serverSeq + ", active=" + atomicBoolean + ", state=" + sessionState + ", pendingData=" + pendingData + ")";
    }
}
