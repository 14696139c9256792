/*
 * Immutable four-tuple of source and destination address and port, used as the key of
 * TcpForwarder's session map; equals and hashCode compare all four ints.
 */
package app.mimic.protocol;

public final class TcpKey {
    public final int srcIp;

    public final int srcPort;

    public final int dstIp;

    public final int dstPort;

    public TcpKey(int srcIp, int srcPort, int dstIp, int dstPort) {
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TcpKey)) {
            return false;
        }
        TcpKey other = (TcpKey) obj;
        if (this.srcIp != other.srcIp) {
            return false;
        }
        if (this.srcPort != other.srcPort) {
            return false;
        }
        if (this.dstIp != other.dstIp) {
            return false;
        }
        return this.dstPort == other.dstPort;
    }

    public final int hashCode() {
        // Folds the fields by ×31 in the order srcIp, srcPort, dstIp, dstPort, with int overflow
        // wrapping; for 1, 2, 3, 4 that is ((1 * 31 + 2) * 31 + 3) * 31 + 4 = 31810.
        return Integer.hashCode(this.dstPort) + ((Integer.hashCode(this.dstIp) + ((Integer.hashCode(this.srcPort) + (Integer.hashCode(this.srcIp) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "TcpKey(srcIp=" + this.srcIp + ", srcPort=" + this.srcPort + ", dstIp=" + this.dstIp + ", dstPort=" + this.dstPort + ')';
    }
}
