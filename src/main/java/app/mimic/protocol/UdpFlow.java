/*
 * Value key around one int, the app-side source address. Two instances with the same appSrcIp are
 * equal and share a hash code.
 */
package app.mimic.protocol;

public final class UdpFlow {
    public final int appSrcIp;

    public UdpFlow(int appSrcIp) {
        this.appSrcIp = appSrcIp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UdpFlow)) {
            return false;
        }
        return appSrcIp == ((UdpFlow) obj).appSrcIp;
    }

    @Override
    public final int hashCode() {
        return Integer.hashCode(appSrcIp);
    }

    @Override
    public final String toString() {
        return "UdpFlow(appSrcIp=" + appSrcIp + ")";
    }
}
