/*
 * Zero-argument function whose result depends on kind, fixed at construction: 0 returns the
 * current time in milliseconds as a Long, 1 a constant Integer, 2 a new ValueHolder, 3 a new
 * IndexedEntry(0), and any other value an IndexedEntry(1).
 */
package app.mimic.protocol;

import kotlin.jvm.functions.Function0;

import entries.IndexedEntry;
import values.ValueHolder;

public final class ServiceFactory implements Function0 {
    public final int kind;

    public ServiceFactory(int kind) {
        this.kind = kind;
    }

    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Long.valueOf(System.currentTimeMillis());
            case 1:
                return 33554432;
            case 2:
                return new ValueHolder(1);
            case 3:
                return new IndexedEntry(0);
            default:
                return new IndexedEntry(1);
        }
    }
}
