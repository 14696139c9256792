/*
 * Value object naming one hop of a TCP route by host, port and the viaRelay flag; equality and
 * hashing cover all three fields, so it works as a map or set key.
 */
package app.mimic.protocol;

import kotlin.jvm.internal.Intrinsics;

public final class TcpHop {
    public final String host;

    public final int port;

    public final boolean viaRelay;

    public TcpHop(int port, String host, boolean viaRelay) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.port = port;
        this.viaRelay = viaRelay;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof TcpHop) {
                TcpHop other = (TcpHop) obj;
                if (Intrinsics.areEqual(this.host, other.host)) {
                    if (this.port == other.port) {
                        if (this.viaRelay == other.viaRelay) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Hash is (host.hashCode() * 31 + port) * 31 + Boolean.hashCode(viaRelay): host "a", port
        // 80 and viaRelay true give (97 * 31 + 80) * 31 + 1231 = 96928.
        return Boolean.hashCode(this.viaRelay) + ((Integer.hashCode(this.port) + (this.host.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "TcpHop(host=" + this.host + ", port=" + this.port + ", viaRelay=" + this.viaRelay + ")";
    }
}
