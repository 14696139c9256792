package common;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/** A service connection that keeps the bound service's binder while it is connected. */
public class BoundServiceConnection implements ServiceConnection {
    public volatile IBinder binder;

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binder = service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        binder = null;
    }
}
