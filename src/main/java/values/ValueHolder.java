package values;

/** A value made by ServiceFactory. */
public final class ValueHolder {
    public final int value;

    public ValueHolder(int value) {
        this.value = value;
    }
}
