/*
 * Holds shared packet constants built once in the static initializer: an empty byte array, a
 * padded TCP option block and a one-entry DNS server table.
 */
package app.mimic.protocol;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

public abstract class PacketConstants {
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final byte[] MSS_OPTION;
    public static final int[] DNS_SERVERS;

    static {
        ArrayList arrayList = new ArrayList(8);
        arrayList.add((byte) 2);
        arrayList.add((byte) 4);
        arrayList.add((byte) 33);
        arrayList.add((byte) 12);
        // Pad the options to a multiple of four bytes
        while (arrayList.size() % 4 != 0) {
            // Four bytes are already queued, so 4 % 4 is 0 and no pad byte is added.
            arrayList.add((byte) 1);
        }
        MSS_OPTION = CollectionsKt.toByteArray(arrayList);
        DNS_SERVERS = new int[]{1681915957};
    }
}
