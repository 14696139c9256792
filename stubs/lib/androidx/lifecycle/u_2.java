// Stand-in for the lifecycle runtime's registry (lifecycle-runtime comes only as an AAR, not on
// the class path): the events it was handed, in order.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public final class u_2 {
    public final List<Lifecycle.Event> events = new ArrayList<>();

    public void e(Lifecycle.Event event) {
        events.add(event);
    }
}
