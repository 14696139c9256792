/*
 * Immutable pair of an arbitrary value and the long timestamp supplied with it.
 */
package app.mimic.protocol;

public final class TimestampedValue {
    public final Object value;

    public final long timestamp;

    public TimestampedValue(long timestamp, Object value) {
        this.value = value;
        this.timestamp = timestamp;
    }
}
