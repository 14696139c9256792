// Stand-in for R8-merged Kotlin helpers: string templates and an iterator's element as a throwable.
package A;

import java.util.Iterator;

public final class d_2 {
    public static String f(int value, String prefix, String suffix) {
        return prefix + value + suffix;
    }

    public static RuntimeException c(Iterator iterator) {
        return new IllegalStateException(String.valueOf(iterator.next()));
    }
}
