// Stand-in for the map renderer's offline region error (a library that can't be had here).
package org.maplibre.android.offline;

public final class OfflineRegionError {
    public final String reason;
    public final String message;

    public OfflineRegionError(String reason, String message) {
        this.reason = reason;
        this.message = message;
    }
}
