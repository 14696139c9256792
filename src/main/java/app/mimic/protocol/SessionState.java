/*
 * Lifecycle of a TcpSession, which starts in CONNECTING when constructed.
 */
package app.mimic.protocol;

public enum SessionState {
    CONNECTING,
    ESTABLISHED,
    CLOSED
}
