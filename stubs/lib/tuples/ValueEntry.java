// Stand-in for kotlin.Pair of a map key and its value.
package tuples;

public final class ValueEntry {
    public final Object key;
    public final Object value;

    public ValueEntry(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
