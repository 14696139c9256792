// Stand-in for the R8-renamed kotlin.enums.EnumEntriesList.
package r2;

import java.util.AbstractList;

public final class b_2 extends AbstractList implements a_2 {
    private final Object[] entries;

    public b_2(Object[] entries) {
        this.entries = entries;
    }

    public Object get(int index) {
        return entries[index];
    }

    public int size() {
        return entries.length;
    }
}
