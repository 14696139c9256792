/*
 * Checks two protocol rules. Frames built by MimicApi open only when unchanged and only under the
 * key that built them. The ConnectionPool of MimicProtocol tunnels drops old entries, refills
 * toward two and schedules nothing once it is closed.
 */
package ru.zaltavan.mimic_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.AEADBadTagException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.mimic.protocol.ConnectionPool;
import app.mimic.protocol.DispatchFunction;
import actions.ForwarderAction;
import app.mimic.protocol.MimicApi;
import app.mimic.protocol.MimicProtocol;
import app.mimic.protocol.TimestampedValue;
import crypto.RandomSource;

@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    @Test
    public void framesOpenOnlyUnchangedAndUnderTheirKey() {
        byte[] key = RandomSource.randomBytes(32);
        byte[] frame = MimicApi.buildFrame(key, (byte) 3, 7, "data".getBytes());
        // 15 + 4 + 16 = 35: a fixed 15 bytes, the 4 bytes of "data", and a 16-byte authentication
        // tag.
        assertEquals(15 + 4 + 16, frame.length);
        assertEquals("data", new String(MimicApi.decryptFrame(key, frame)));
        byte[] retyped = frame.clone();
        // Changing only the first byte makes decryption fail, so that byte is covered by the tag
        // as well as the payload.
        retyped[0] = 5;
        assertThrows(AEADBadTagException.class, () -> MimicApi.decryptFrame(key, retyped));
        assertThrows(AEADBadTagException.class, () -> MimicApi.decryptFrame(RandomSource.randomBytes(32), frame));
    }

    @Test
    public void poolDropsStaleTunnelsRefillsToTwoAndClosesEverything() {
        MimicVpnService service = Robolectric.buildService(MimicVpnService.class).get();
        // Both tunnels point at port 1 and are never used; only their closed flags are checked.
        MimicProtocol stale = new MimicProtocol(service, "127.0.0.1", 1, "localhost", "key", null);
        MimicProtocol fresh = new MimicProtocol(service, "127.0.0.1", 1, "localhost", "key", null);
        List<Runnable> scheduled = new ArrayList<>();
        ConnectionPool pool = new ConnectionPool(new ForwarderAction(1, null), new DispatchFunction(5), new DispatchFunction(6), scheduled::add);
        long now = System.currentTimeMillis();
        pool.queue.addLast(new TimestampedValue(now - 60000, stale));
        pool.queue.addLast(new TimestampedValue(now, fresh));
        // refill closes the entry queued 60 seconds ago and keeps the fresh one. With one left, it
        // schedules one more opening, counted in pending, to reach two.
        pool.refill();
        assertTrue(stale.closed);
        assertFalse(fresh.closed);
        assertEquals(1, pool.queue.size());
        assertEquals(1, scheduled.size());
        assertEquals(1, pool.pending);
        // After closeAll, refill schedules nothing new, so scheduled stays at one.
        pool.closeAll();
        assertTrue(fresh.closed);
        assertTrue(pool.queue.isEmpty());
        pool.refill();
        assertEquals(1, scheduled.size());
    }
}
