package app.mimic.protocol;

/**
 * Constants are in ascending order; SecurityLevelOrdinals maps them by ordinal.
 */
public enum SecurityLevel {
    BASIC,
    MEDIUM,
    STRONG,
    MAX;

    private static final r2.a_2 $ENTRIES = new r2.b_2(values());
}
