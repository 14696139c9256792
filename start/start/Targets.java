/*
 * Runs two loopback hosts for traffic sent through the VPN: an HTTP server whose page names its
 * port and the requested path, and a UDP socket that echoes each datagram back to its sender on a
 * daemon thread. close() stops both.
 */
package start;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Hosts on this machine for the apps to reach: a web page and a UDP echo, on 127.0.0.1. */
public final class Targets implements Closeable {
    private final HttpServer page;
    private final DatagramSocket echo;

    public Targets(int pagePort, int echoPort) throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // A backlog of 0 lets the system choose the queue length.
        page = HttpServer.create(new InetSocketAddress(loopback, pagePort), 0);
        page.createContext("/", exchange -> {
            byte[] body = ("<html><body>page on port " + pagePort() + ", asked for " + exchange.getRequestURI() + "</body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent, so the response is not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        echo = new DatagramSocket(new InetSocketAddress(loopback, echoPort));
        Thread echoer = new Thread(() -> {
            byte[] buffer = new byte[65535];
            while (!echo.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    echo.receive(packet);
                    // The received packet still carries the sender's address, so sending it
                    // returns the same bytes to that sender.
                    echo.send(packet);
                } catch (Exception closed) {
                    return;
                }
            }
        }, "echo");
        echoer.setDaemon(true);
        echoer.start();
    }

    public int pagePort() {
        return page.getAddress().getPort();
    }

    public int echoPort() {
        return echo.getLocalPort();
    }

    @Override
    public void close() {
        page.stop(0);
        echo.close();
    }
}
