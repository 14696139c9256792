package common;

import kotlin.jvm.functions.Function1;

import java.util.HashMap;

/** Sockets by flow key; lookups, puts and drops hold lock, and a dropped socket goes to disposer. */
public final class SocketPool {
    public final Object lock = new Object();
    public final HashMap map = new HashMap();
    public final Function1 disposer;

    public SocketPool(Function1 disposer) {
        this.disposer = disposer;
    }

    /** Drops the key's socket if it is still this one, so a replacement stays, and disposes of it. */
    public void release(Object key, Object socket) {
        synchronized (lock) {
            if (map.get(key) == socket) {
                map.remove(key);
            }
        }
        disposer.invoke(socket);
    }
}
