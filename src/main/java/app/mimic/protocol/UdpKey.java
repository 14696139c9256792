/*
 * Four-int value key for a UDP flow: app address and port, plus destination address and port.
 * equals compares all four fields.
 */
package app.mimic.protocol;

public final class UdpKey {
    public final int appIp;
    public final int appPort;
    public final int dstIp;
    public final int dstPort;

    public UdpKey(int appIp, int appPort, int dstIp, int dstPort) {
        this.appIp = appIp;
        this.appPort = appPort;
        this.dstIp = dstIp;
        this.dstPort = dstPort;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UdpKey)) {
            return false;
        }
        UdpKey udpKey = (UdpKey) obj;
        if (appIp != udpKey.appIp) {
            return false;
        }
        if (appPort != udpKey.appPort) {
            return false;
        }
        if (dstIp != udpKey.dstIp) {
            return false;
        }
        if (dstPort != udpKey.dstPort) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = Integer.hashCode(appIp);
        // Computed as ((appIp * 31 + appPort) * 31 + dstIp) * 31 + dstPort, and int overflow
        // wraps. All zeros give 0; appIp 1 with the rest zero gives 29791.
        return Integer.hashCode(dstPort) + ((Integer.hashCode(dstIp) + ((Integer.hashCode(appPort) + (hashCode * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "UdpKey(appIp=" + appIp + ", appPort=" + appPort + ", dstIp=" + dstIp + ", dstPort=" + dstPort + ")";
    }
}
