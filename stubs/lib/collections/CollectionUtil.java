// Stand-in for kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10): the capacity
// for a list built from the iterable.
package collections;

import java.util.Collection;

public final class CollectionUtil {
    public static int toArrayList(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
