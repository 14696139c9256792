// Stand-in for the map plugin's pending snapshot call (a library that can't be had here).
package plugin;

import channel.ResultCallback;

public final class SnapshotRequest {
    public final Owner owner;
    public final ResultCallback result;

    public SnapshotRequest(Owner owner, ResultCallback result) {
        this.owner = owner;
        this.result = result;
    }

    /** The map controller that started the snapshot. */
    public static final class Owner {
        public Object activeSnapshot;
    }
}
