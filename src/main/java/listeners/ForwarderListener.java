package listeners;

import app.mimic.protocol.TcpForwarder;

/** Runs the tasks it is given on the forwarder's executor. */
public final class ForwarderListener implements F2.f_2 {
    public final int kind;
    public final TcpForwarder forwarder;

    public ForwarderListener(int kind, TcpForwarder forwarder) {
        this.kind = kind;
        this.forwarder = forwarder;
    }

    @Override
    public void g(Runnable task) {
        forwarder.executor.submit(task);
    }
}
