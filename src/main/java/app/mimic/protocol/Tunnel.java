/*
 * Byte transport a TcpSession uses; stop closes each session's tunnel.
 */
package app.mimic.protocol;

public interface Tunnel {
    void close();

    void send(byte[] data);

    void sendSegment(byte[] data, int length);

    byte[] receive();
}
