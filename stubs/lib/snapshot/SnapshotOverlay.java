// Stand-in for the map renderer's attribution overlay measure (a library that can't be had here).
package snapshot;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.widget.TextView;

public final class SnapshotOverlay {
    public Bitmap snapshot;
    public Bitmap logo;
    public Bitmap altLogo;
    public TextView primaryTextView;
    public TextView secondaryTextView;
    public int margin;
    public boolean useSecondary;

    /** The text's top-left corner in the snapshot's bottom-right corner, inside the margin. */
    public static PointF textPosition(Bitmap snapshot, TextView text, int margin) {
        return new PointF(snapshot.getWidth() - text.getMeasuredWidth() - margin, snapshot.getHeight() - margin - text.getMeasuredHeight());
    }
}
