package listeners;

import java.util.concurrent.Executor;

import app.mimic.protocol.TcpForwarder;

/** Runs the tasks it is given on the forwarder's executor. */
public final class ForwarderListener implements Executor {
    public final int kind;
    public final TcpForwarder forwarder;

    public ForwarderListener(int kind, TcpForwarder forwarder) {
        this.kind = kind;
        this.forwarder = forwarder;
    }

    @Override
    public void execute(Runnable task) {
        forwarder.executor.submit(task);
    }
}
