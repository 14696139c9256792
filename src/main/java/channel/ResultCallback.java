package channel;

import android.os.Handler;
import android.os.Looper;

import app.mimic.protocol.DispatchTask;
import app.mimic.protocol.DispatchTask2;
import vpn.forwarder.TunnelTask;

/**
 * The answer handle of a UI method call. The UI's own handle overrides the three answers; a
 * wrapper around it (delegate) hands each answer on to it on the main thread.
 */
public class ResultCallback {
    public final Object delegate;

    public ResultCallback(ResultCallback delegate) {
        this.delegate = delegate;
    }

    public void success(Object result) {
        new Handler(Looper.getMainLooper()).post(new TunnelTask(this, 9, result));
    }

    public void error(String code, String message, Object details) {
        new Handler(Looper.getMainLooper()).post(new DispatchTask(this, code, message, details, 2));
    }

    public void notImplemented() {
        new Handler(Looper.getMainLooper()).post(new DispatchTask2(4, delegate));
    }
}
