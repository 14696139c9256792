// Stand-in for a bundled library's serial executor (a library that can't be had here): tasks
// queued in b run on a, one at a time while c is set.
package S1;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class h_2 {
    public final Executor a;
    public final ConcurrentLinkedQueue b = new ConcurrentLinkedQueue();
    public final AtomicBoolean c = new AtomicBoolean();

    public h_2(Executor executor) {
        this.a = executor;
    }
}
