/*
 * Unbinds a BoundServiceConnection through Context.unbindService, so the caller can call it more
 * than once or after the binding is gone; illegal-argument, illegal-state and no-such-element
 * exceptions are swallowed and any other exception propagates.
 */
package app.service.binding;

import common.BoundServiceConnection;

import android.content.Context;

import java.util.NoSuchElementException;

public final class ServiceUnbinder {
    public static volatile ServiceUnbinder instance;
    public static final Object lock = new Object();

    /** Unbinds the connection, ignoring failures from a connection that is no longer bound. */
    public final void unbind(Context context, BoundServiceConnection boundServiceConnection) {
        try {
            context.unbindService(boundServiceConnection);
        } catch (IllegalArgumentException ignored) {
        } catch (IllegalStateException ignored) {
        } catch (NoSuchElementException ignored) {
        }
    }
}
