// Stand-in for the map renderer's file source (a library that can't be had here).
package org.maplibre.android.storage;

public final class FileSource {
    private int activations;

    public void activate() {
        activations++;
    }

    public void deactivate() {
        activations--;
    }

    public boolean isActivated() {
        return activations > 0;
    }
}
