// Stand-in for kotlin.collections.ArraysKt.copyOfRange.
package collections;

import java.util.Arrays;

public final class ByteArrays {
    public static byte[] copyRange(byte[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }
}
