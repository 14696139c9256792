/*
 * Holds one UDP reply: the source address and port it came from, the client port it goes back to,
 * and its payload bytes.
 */
package app.mimic.protocol;

import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class UdpResponse {
    public final int srcIp;
    public final int srcPort;
    public final int clientPort;
    public final byte[] data;

    public UdpResponse(int srcIp, int srcPort, int clientPort, byte[] data) {
        this.srcIp = srcIp;
        this.srcPort = srcPort;
        this.clientPort = clientPort;
        this.data = data;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UdpResponse)) {
            return false;
        }
        UdpResponse udpResponse = (UdpResponse) obj;
        if (srcIp != udpResponse.srcIp) {
            return false;
        }
        if (srcPort != udpResponse.srcPort) {
            return false;
        }
        if (clientPort != udpResponse.clientPort) {
            return false;
        }
        // Intrinsics.areEqual falls back to the array's equals, which compares references, so
        // payloads with the same bytes in different arrays are unequal.
        if (!Intrinsics.areEqual(data, udpResponse.data)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hashCode = Integer.hashCode(srcIp);
        int hashCode2 = Integer.hashCode(srcPort);
        int hashCode3 = Integer.hashCode(clientPort);
        // Hashes the payload contents with Arrays.hashCode, combined as ((srcIp * 31 + srcPort) *
        // 31 + clientPort) * 31 plus the payload hash.
        return Arrays.hashCode(data) + (hashCode3 + ((hashCode2 + (hashCode * 31)) * 31)) * 31;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints the payload as signed bytes, for example [1, -1].
        return "UdpResponse(srcIp=" + srcIp + ", srcPort=" + srcPort + ", clientPort=" + clientPort + ", data=" + Arrays.toString(data) + ")";
    }
}
