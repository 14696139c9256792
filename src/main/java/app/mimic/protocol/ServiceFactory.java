package app.mimic.protocol;

import entries.IndexedEntry;
import values.ValueHolder;

public final class ServiceFactory implements x2.a_2 {
    public final int kind;

    public ServiceFactory(int kind) {
        this.kind = kind;
    }

    /**
     * Any kind outside 0 to 3 yields IndexedEntry(1). Kind 0 reads the clock on every call.
     */
    public final Object a() {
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
