/*
 * Reconnect scheduler run when the forwarder dies. When a service instance is live, it posts a
 * reconnect worker after the current delay and then doubles that delay, up to 60000 ms.
 */
package app.mimic.protocol;

import android.os.SystemClock;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import ru.zaltavan.mimic_client.MimicVpnService;

/** Called when the forwarder dies; schedules a reconnect with a doubling delay capped at 60 s. */
public final class ForwarderRestartTask extends FunctionReferenceImpl implements Function0 {
    @Override // Function0
    public final Object invoke() {
        MimicVpnService mimicVpnService = (MimicVpnService) this.receiver;
        // While no service instance is live, nothing is scheduled; the getClass call only forces a
        // null check on the receiver.
        if (MimicVpnService.instance == null) {
            mimicVpnService.getClass();
        } else {
            Log.w("MimicVpnService", "forwarder died \u2014 reconnecting in " + mimicVpnService.reconnectDelayMs + "ms");
            // The delay is read before it is doubled, so this reconnect uses the stored value.
            // reconnectToken tags the posted work, so the Handler can remove it by that token.
            mimicVpnService.handler.postAtTime(new VpnWorker(mimicVpnService, 1), MimicVpnService.reconnectToken, SystemClock.uptimeMillis() + mimicVpnService.reconnectDelayMs);
            // Doubling is capped: 1000 becomes 2000, 40000 becomes 60000, and 60000 stays at
            // 60000.
            mimicVpnService.reconnectDelayMs = Math.min(mimicVpnService.reconnectDelayMs * 2, 60000L);
        }
        return Unit.INSTANCE;
    }

    /**
     * receiver must be the MimicVpnService that invoke casts and reconnects.
     */
    public ForwarderRestartTask(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
