// Stand-in for the map renderer's offline manager (a library that can't be had here).
package org.maplibre.android.offline;

import org.maplibre.android.storage.FileSource;

import widget.OfflineManagerHolder;

public final class OfflineManager {
    public static OfflineManagerHolder d = new OfflineManagerHolder();

    public final FileSource a;

    public OfflineManager(FileSource fileSource) {
        this.a = fileSource;
    }

    public interface FileSourceCallback {
        void onSuccess();
    }
}
