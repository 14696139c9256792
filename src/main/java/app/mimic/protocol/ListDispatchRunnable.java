/*
 * Delivers a stored list as the success result of a ResultCallback, reading
 * MainActivity.INIT_MARKER first.
 */
package app.mimic.protocol;

import java.util.List;

import channel.ResultCallback;
import ru.zaltavan.mimic_client.MainActivity;

/**
 * Passes the list to target.success when run. Both modes behave the same.
 */
public final class ListDispatchRunnable implements Runnable {
    public final int mode;
    public final ResultCallback target;
    public final List items;

    public ListDispatchRunnable(ResultCallback target, List items, int mode) {
        this.mode = mode;
        this.target = target;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int marker = MainActivity.INIT_MARKER;
                // The same list reference is passed, so changes made to it before run executes
                // reach the callback.
                target.success(items);
                return;
            default:
                int marker2 = MainActivity.INIT_MARKER;
                target.success(items);
                return;
        }
    }
}
