package app.mimic.protocol;

import java.io.Serializable;

import channel.ResultCallback;
import k2.b_2;
import l2.r_2;

/**
 * Publishes a progress value and a done flag to UpdateNotifier.updateState as entries named
 * "progress" and "done".
 */
public final class ProgressNotifier implements Runnable {
    public final double progress;
    public final boolean done;

    public ProgressNotifier(double progress, boolean done) {
        this.progress = progress;
        this.done = done;
    }

    @Override
    public final void run() {
        double value = progress;
        boolean finished = done;
        ResultCallback sink = UpdateNotifier.updateState;
        // If no sink is set, the update is dropped, not queued.
        if (sink != null) {
            sink.success((Serializable) r_2.O(new b_2[]{new b_2("progress", Double.valueOf(value)), new b_2("done", Boolean.valueOf(finished))}));
        }
    }
}
