// Stand-in for the R8-renamed kotlin.collections.ArraysKt; hands on to kotlin-stdlib.
package l2;

import java.util.Arrays;
import java.util.List;

import kotlin.collections.ArraysKt;

public final class h_2 {
    /** copyInto with the default start and end (mask 12): all of src goes to dst at offset. */
    public static void X(byte[] src, byte[] dst, int offset, int startIndex, int endIndex, int mask) {
        ArraysKt.copyInto(src, dst, offset, (mask & 4) != 0 ? 0 : startIndex, (mask & 8) != 0 ? src.length : endIndex);
    }

    /** joinToString with a separator and a transform; the other arguments keep their defaults. */
    public static String d0(byte[] bytes, String separator, x2.l_2 transform, int mask) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(transform.g(bytes[i]));
        }
        return sb.toString();
    }

    public static List T(Object[] array) {
        return Arrays.asList(array);
    }
}
