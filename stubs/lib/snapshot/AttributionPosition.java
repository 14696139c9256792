// Stand-in for the map renderer's attribution layout choice (a library that can't be had here).
package snapshot;

public final class AttributionPosition {
    public final int type;

    public AttributionPosition(int type) {
        this.type = type;
    }
}
