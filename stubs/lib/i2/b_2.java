// Stand-in for the web view plugin's weak reference to a native instance (a library that can't be
// had here).
package i2;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public final class b_2 extends WeakReference {
    public b_2(Object instance, ReferenceQueue queue) {
        super(instance, queue);
    }
}
