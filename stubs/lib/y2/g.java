// Stand-in for the R8-renamed kotlin.jvm.internal.Intrinsics; hands on to kotlin-stdlib.
package y2;

import kotlin.jvm.internal.Intrinsics;

public final class g {
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }

    public static void d(String expression, Object value) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void e(String name, Object value) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void h(String name) {
        Intrinsics.throwUninitializedPropertyAccessException(name);
    }
}
