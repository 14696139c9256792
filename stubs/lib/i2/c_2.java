// Stand-in for the web view plugin's R8-renamed instance manager (a library that can't be had
// here): identifiers of weak (c) and strong (d) references, the queue of collected ones (e) and the
// identifier of each weak reference (f); the cleanup h runs every k ms on g_2 until j is set.
package i2;

import android.os.Handler;

import java.lang.ref.ReferenceQueue;
import java.util.HashMap;

public final class c_2 {
    public final b0.e_2 a;
    public final HashMap c = new HashMap();
    public final HashMap d = new HashMap();
    public final ReferenceQueue e = new ReferenceQueue();
    public final HashMap f = new HashMap();
    public final Handler g_2;
    public Runnable h;
    public boolean j;
    public final long k;

    public c_2(b0.e_2 api, Handler handler, long cleanupDelayMs) {
        this.a = api;
        this.g_2 = handler;
        this.k = cleanupDelayMs;
    }

    public void addHostCreatedInstance(Object instance, long identifier) {
        b_2 reference = new b_2(instance, e);
        c.put(identifier, reference);
        d.put(identifier, instance);
        f.put(reference, identifier);
    }
}
