// Stand-in for Kotlin's null checks (kotlin.jvm.internal.Intrinsics); hands on to kotlin-stdlib.
package checks;

import kotlin.jvm.internal.Intrinsics;

public final class NullChecksKt {
    public static boolean areEqual(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void throwUninitialized(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }
}
