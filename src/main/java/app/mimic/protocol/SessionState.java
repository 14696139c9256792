package app.mimic.protocol;

/**
 * Sessions start in CONNECTING; reordering the constants changes their ordinals.
 */
public enum SessionState {
    CONNECTING,
    ESTABLISHED,
    CLOSED;
    private static final r2.a_2 ENTRIES = new r2.b_2(values());

    private SessionState() {
    }
}
