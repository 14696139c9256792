// Stand-in for the map renderer's offline region (a library that can't be had here).
package org.maplibre.android.offline;

import org.maplibre.android.storage.FileSource;

public final class OfflineRegion {
    public final FileSource b;
    public boolean released;

    public OfflineRegion(FileSource fileSource) {
        this.b = fileSource;
    }

    @Override
    public void finalize() throws Throwable {
        released = true;
    }

    public interface OfflineRegionObserver {
        void onError(OfflineRegionError error);

        void onStatusChanged(OfflineRegionStatus status);
    }
}
