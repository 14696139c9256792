// Stand-in for the R8-renamed kotlin.collections.CollectionsKt; hands on to kotlin-stdlib.
package l2;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class i_2 {
    public static List z0(Iterable iterable) {
        return CollectionsKt.toList(iterable);
    }

    public static byte[] x0(Collection bytes) {
        return CollectionsKt.toByteArray(bytes);
    }

    public static Set C0(Iterable iterable) {
        return CollectionsKt.toSet(iterable);
    }
}
