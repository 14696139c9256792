/*
 * Tunnel that goes around the VPN. sendSegment opens a plain TCP socket to a 4-byte address and
 * port and excludes it from the VPN with VpnService.protect. After that, send writes and flushes
 * whole buffers, and receive returns each chunk it reads. close sets the closed flag and closes
 * the socket, so a blocked receive returns null without logging. sendSegment must run before send
 * or receive, because the streams are only assigned there.
 */
package app.mimic.protocol;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import android.net.VpnService;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;


public final class DirectTunnel implements Tunnel {
    public final VpnService vpnService;
    public Socket socket;
    public InputStream inputStream;
    public OutputStream outputStream;
    /**
     * Volatile, so a reading thread sees close() and stays quiet about the exception its
     * interrupted read throws.
     */
    public volatile boolean closed;

    public DirectTunnel(VpnService vpnService) {
        this.vpnService = vpnService;
    }

    @Override
    public final void send(byte[] data) {
        try {
            Intrinsics.checkNotNullParameter(data, "data");
            OutputStream os = outputStream;
            if (os == null) {
                Intrinsics.throwUninitializedPropertyAccessException("outs");
                throw null;
            }
            // Write and flush happen under the stream's monitor, so concurrent send calls cannot
            // interleave their bytes.
            synchronized (os) {
                OutputStream os2 = outputStream;
                if (os2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("outs");
                    throw null;
                }
                os2.write(data);
                OutputStream os3 = outputStream;
                if (os3 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("outs");
                    throw null;
                }
                os3.flush();
            }
        } catch (Throwable t) {
            // sneakyThrow rethrows checked IOExceptions unchanged without declaring them, so
            // callers see the original exception type.
            throw sneakyThrow(t);
        }
    }

    @Override
    public final byte[] receive() {
        if (!closed) {
            try {
                // Reads at most 64 KiB per call, and the copy is trimmed to the bytes read: a
                // 1200-byte read returns a 1200-byte array. End of stream (-1) and errors both
                // give null.
                byte[] temp = new byte[65536];
                InputStream is = inputStream;
                if (is == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("ins");
                    throw null;
                }
                int n = is.read(temp);
                if (n != -1) {
                    byte[] result = Arrays.copyOf(temp, n);
                    Intrinsics.checkNotNullExpressionValue(result, "copyOf(...)");
                    return result;
                }
            } catch (Exception e) {
                // Exceptions after close are expected, so they are not logged.
                if (!closed) {
                    Log.i("DirectTunnel", "readPayload: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
            }
        }
        return null;
    }

    // Opens a plain TCP connection to the given IPv4 address, protected from the VPN.
    @Override
    public final void sendSegment(byte[] raw, int port) {
        try {
            String ipStr = ArraysKt.joinToString(raw, ".", "", "", -1, "...", new DispatchFunction(1));
            Log.i("DirectTunnel", "direct connect " + ipStr + ":" + port);
            socket = new Socket();
            // Binding to an ephemeral local address creates the underlying socket before protect
            // is called on it.
            socket.bind(null);
            if (!vpnService.protect(socket)) {
                Log.e("DirectTunnel", "protect() returned false on direct socket!");
            }
            // Connect times out after 10 seconds. setSoTimeout(0) then lets reads block with no
            // limit.
            socket.connect(new InetSocketAddress(ipStr, port), 10000);
            socket.setSoTimeout(0);
            InputStream streamIn = socket.getInputStream();
            Intrinsics.checkNotNullExpressionValue(streamIn, "getInputStream(...)");
            inputStream = streamIn;
            OutputStream streamOut = socket.getOutputStream();
            Intrinsics.checkNotNullExpressionValue(streamOut, "getOutputStream(...)");
            outputStream = streamOut;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public final void close() {
        closed = true;
        try {
            socket.close();
        } catch (Throwable t) {
            // A failed close is ignored.
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
