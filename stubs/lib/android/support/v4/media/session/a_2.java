// Stand-in for an R8-merged class of Kotlin helpers (Result failure, ranges, sets) and the emoji
// metadata reader.
package android.support.v4.media.session;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;

public final class a_2 {
    public static Object f(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    public static C2.a_2 K(int from, int until) {
        return new C2.a_2(from, until - 1, 1);
    }

    public static C2.a_2 G(C2.a_2 range, int step) {
        int last = range.e + (range.f - range.e) / step * step;
        return new C2.a_2(range.e, last, step);
    }

    public static Set w(Iterable first, Iterable second) {
        return CollectionsKt.intersect(first, second);
    }

    /** Reads the metadata as big-endian ints from the start of the buffer. */
    public static List z(ByteBuffer buffer) {
        ByteBuffer view = buffer.duplicate();
        view.rewind();
        List values = new ArrayList();
        while (view.remaining() >= 4) {
            values.add(view.getInt());
        }
        return values;
    }
}
