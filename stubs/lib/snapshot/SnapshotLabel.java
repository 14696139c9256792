// Stand-in for the map renderer's chosen attribution layout (a library that can't be had here).
package snapshot;

import android.graphics.Bitmap;
import android.graphics.PointF;

public final class SnapshotLabel {
    public final Bitmap logo;
    public final PointF textPosition;
    public final boolean useSecondary;

    public SnapshotLabel(Bitmap logo, PointF textPosition, boolean useSecondary) {
        this.logo = logo;
        this.textPosition = textPosition;
        this.useSecondary = useSecondary;
    }
}
