// Stand-in for kotlin.collections.CollectionsKt.listOf.
package collections;

import java.util.Arrays;
import java.util.List;

public final class ListUtil {
    public static List listOf(Object... elements) {
        return Arrays.asList(elements);
    }
}
