// Stand-in for the R8-renamed kotlin.collections.ArrayDeque: a circular array with the elements
// in f, the head index in e and the size in g_2.
package l2;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class g implements Iterable {
    public Object[] f = new Object[10];
    public int e;
    public int g_2;

    public boolean isEmpty() {
        return g_2 == 0;
    }

    public void addLast(Object element) {
        if (g_2 == f.length) {
            Object[] grown = new Object[f.length * 2];
            for (int i = 0; i < g_2; i++) {
                grown[i] = f[(e + i) % f.length];
            }
            f = grown;
            e = 0;
        }
        f[(e + g_2) % f.length] = element;
        g_2++;
    }

    public Object removeFirst() {
        if (g_2 == 0) {
            throw new NoSuchElementException("ArrayDeque is empty.");
        }
        Object first = f[e];
        f[e] = null;
        e = (e + 1) % f.length;
        g_2--;
        return first;
    }

    public void clear() {
        f = new Object[10];
        e = 0;
        g_2 = 0;
    }

    public Iterator iterator() {
        return new Iterator() {
            int index;

            public boolean hasNext() {
                return index < g_2;
            }

            public Object next() {
                if (index >= g_2) {
                    throw new NoSuchElementException();
                }
                return f[(e + index++) % f.length];
            }
        };
    }
}
