package ru.zaltavan.mimic_client;

import static org.junit.Assert.*;

import android.content.Intent;
import java.nio.ByteBuffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.ShadowVpnServiceBuilder;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void launches() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(ClipSendActivity.class).setup();
        Robolectric.buildActivity(ClipReceiveActivity.class).setup();
        MimicVpnService s = Robolectric.buildService(MimicVpnService.class, new Intent().putExtra("key","k").putExtra("host","127.0.0.1").putExtra("port", 1)).create().startCommand(0, 1).get();
        assertTrue(MimicVpnService.isRunning);
        assertNotNull(ShadowVpnServiceBuilder.device());
        byte[] syn = new byte[40];
        ShadowVpnServiceBuilder.device().write(ByteBuffer.wrap(syn));
        s.stopVpn();
    }
}
