// Stand-in for kotlin.collections.CollectionsKt.last and toByteArray; hands on to kotlin-stdlib.
package collections;

import java.util.Collection;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ByteListUtil {
    public static Object last(List list) {
        return CollectionsKt.last(list);
    }

    public static byte[] toByteArray(Collection bytes) {
        return CollectionsKt.toByteArray(bytes);
    }
}
