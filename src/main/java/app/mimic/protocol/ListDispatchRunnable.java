package app.mimic.protocol;

import java.util.List;

import K1.i_2;
import ru.zaltavan.mimic_client.MainActivity;

/**
 * Passes the list to target.d when run. Both modes behave the same.
 */
public final class ListDispatchRunnable implements Runnable {
    public final int mode;
    public final i_2 target;
    public final List items;

    public ListDispatchRunnable(i_2 target, List items, int mode) {
        this.mode = mode;
        this.target = target;
        this.items = items;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                int marker = MainActivity.INIT_MARKER;
                target.d(items);
                return;
            default:
                int marker2 = MainActivity.INIT_MARKER;
                target.d(items);
                return;
        }
    }
}
