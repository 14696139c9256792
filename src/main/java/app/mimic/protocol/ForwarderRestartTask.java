package app.mimic.protocol;

import android.os.SystemClock;
import android.util.Log;

import ru.zaltavan.mimic_client.MimicVpnService;

/** Called when the forwarder dies; schedules a reconnect with a doubling delay capped at 60 s. */
public final class ForwarderRestartTask extends y2.f_2 implements x2.a_2 {
    @Override // x2.a_2
    public final Object a() {
        MimicVpnService mimicVpnService = (MimicVpnService) this.f;
        // With no running service instance, nothing is scheduled and the delay stays unchanged.
        if (MimicVpnService.instance == null) {
            mimicVpnService.getClass();
        } else {
            Log.w("MimicVpnService", "forwarder died \u2014 reconnecting in " + mimicVpnService.reconnectDelayMs + "ms");
            // The current delay is used now and doubled for the next death, so 40000 ms becomes
            // 60000, not 80000. The token tags the callback so pending reconnects can be removed
            // by it.
            mimicVpnService.handler.postAtTime(new VpnWorker(mimicVpnService, 1), MimicVpnService.reconnectToken, SystemClock.uptimeMillis() + mimicVpnService.reconnectDelayMs);
            mimicVpnService.reconnectDelayMs = Math.min(mimicVpnService.reconnectDelayMs * 2, 60000L);
        }
        return k2.g.a;
    }

    public ForwarderRestartTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int mode) {
        super(arity, receiver, owner, name, signature, flags, mode);
    }
}
