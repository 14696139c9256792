/*
 * Reports a progress value and a done flag to the callback in UpdateNotifier.updateState, as a map
 * with keys "progress" and "done". Nothing is sent when that callback is null.
 */
package app.mimic.protocol;

import java.io.Serializable;

import channel.ResultCallback;
import kotlin.Pair;
import kotlin.collections.MapsKt;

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
        // Read once into a local, so the null check and the call use the same callback.
        ResultCallback sink = UpdateNotifier.updateState;
        if (sink != null) {
            sink.success((Serializable) MapsKt.mapOf(new Pair[]{new Pair("progress", Double.valueOf(value)), new Pair("done", Boolean.valueOf(finished))}));
        }
    }
}
