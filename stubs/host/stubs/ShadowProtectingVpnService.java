/*
 * Stand-in for the device's socket protection: on this JVM a DatagramSocket has no Android file
 * descriptor for VpnService.protect to mark, so protecting one succeeds as the device would say,
 * as Robolectric's shadow already does for a Socket.
 */
package stubs;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    /** The datagram socket protected last. */
    public static volatile DatagramSocket lastProtected;

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        lastProtected = socket;
        return true;
    }
}
