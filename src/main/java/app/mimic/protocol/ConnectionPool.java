/*
 * Keeps a deque of time-stamped idle entries topped up to MIN_IDLE. refill expires stale entries,
 * then counts queued plus pending opens and schedules one DispatchTask2 on the executor for each
 * missing slot. Expired values, and all values dropped by closeAll, go to onClose. closeAll also
 * sets closed, so later refills return at once. refill and closeAll change the deque and the
 * pending counter only while holding lock.
 */
package app.mimic.protocol;

import java.util.Iterator;
import java.util.concurrent.Executor;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function0;

public final class ConnectionPool {
    public final E2.h_2 upstream;
    public final DispatchFunction onEvict;
    public final DispatchFunction onClose;
    public final Executor scheduler;
    public final Function0 clock;

    private static final long TTL_MS = 50000L;
    private static final int MIN_IDLE = 2;

    public final ArrayDeque queue = new ArrayDeque();
    /**
     * Opens already scheduled by refill; they are counted with the queue size, so repeated refills
     * do not schedule extra ones.
     */
    public int pending;
    public volatile boolean closed;
    public final Object lock = new Object();

    public ConnectionPool(E2.h_2 upstream, DispatchFunction onEvict, DispatchFunction onClose, Executor scheduler) {
        ServiceFactory timeSource = new ServiceFactory(0);
        this.upstream = upstream;
        this.onEvict = onEvict;
        this.onClose = onClose;
        this.scheduler = scheduler;
        this.clock = timeSource;
    }

    public final void closeAll() {
        synchronized (lock) {
            closed = true;
            Iterator it = ((Iterable) queue).iterator();
            while (it.hasNext()) {
                TimestampedValue timestampedValue = (TimestampedValue) it.next();
                onClose.invoke(timestampedValue.value);
            }
            queue.clear();
        }
    }

    // Drops queued entries older than TTL_MS, oldest first, and hands each to onClose.
    public final void expireOld() {
        // The clock is read once, so every entry is judged against the same instant. refill calls
        // this while holding lock.
        long now = ((Number) clock.invoke()).longValue();
        while (true) {
            ArrayDeque q = queue;
            // Stops at the first entry younger than TTL_MS, which assumes the oldest entry is at
            // the head. Example: now 120000, head stamped 60000 gives age 60000, so it is evicted;
            // the next one, stamped 80000, gives age 40000 and stops the loop.
            if (q.isEmpty() || now - ((TimestampedValue) q.first()).timestamp < TTL_MS) break;
            Object value = ((TimestampedValue) queue.removeFirst()).value;
            onClose.invoke(value);
        }
    }

    // Schedules enough new entries so that queued plus pending reaches MIN_IDLE.
    public final void refill() {
        int toOpen;
        synchronized (lock) {
            if (closed) return;
            expireOld();
            // Example: one queued entry and none pending gives 2 - 1 - 0 = 1 open; two queued
            // entries give 0, and the method returns.
            toOpen = MIN_IDLE - queue.size() - pending;
            if (toOpen <= 0) return;
            pending += toOpen;
        }
        // Tasks are submitted after the lock is released. pending was already raised inside it, so
        // a concurrent refill counts these opens.
        for (int i = 0; i < toOpen; i++) {
            scheduler.execute(new DispatchTask2(2, this));
        }
    }
}
