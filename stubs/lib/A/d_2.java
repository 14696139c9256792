// Stand-in for an R8-merged Kotlin helper: an iterator's element as a throwable.
package A;

import java.util.Iterator;

public final class d_2 {
    public static RuntimeException c(Iterator iterator) {
        return new IllegalStateException(String.valueOf(iterator.next()));
    }
}
