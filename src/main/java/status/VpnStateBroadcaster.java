package status;

import android.content.Context;
import android.content.Intent;

/** Tells the app's UI the VPN state and traffic figures by a broadcast inside the app. */
public final class VpnStateBroadcaster {
    public static final String ACTION = "ru.zaltavan.mimic_client.VPN_STATE";

    public static void broadcast(Context context, boolean connected, long downloadSpeed, long uploadSpeed, long rxBytes, long txBytes) {
        Intent intent = new Intent(ACTION)
                .setPackage(context.getPackageName())
                .putExtra("connected", connected)
                .putExtra("download_speed", downloadSpeed)
                .putExtra("upload_speed", uploadSpeed)
                .putExtra("rx_bytes", rxBytes)
                .putExtra("tx_bytes", txBytes);
        context.sendBroadcast(intent);
    }
}
