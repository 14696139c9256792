// Stand-in for the map renderer's snapshotter (a library that can't be had here): holds the
// pending request (d for a result, e for an error) and lays out the attribution text.
package org.maplibre.android.snapshotter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import format.AttributionFormatter;
import plugin.SnapshotRequest;

public final class MapSnapshotter {
    public final Context a;
    public SnapshotRequest d;
    public SnapshotRequest e;

    public MapSnapshotter(Context context) {
        this.a = context;
    }

    /** The attribution text view, the short form when shortText is set, measured at scale. */
    public TextView a(MapSnapshot snapshot, boolean shortText, float scale) {
        StringBuilder sb = new StringBuilder(shortText ? "" : "© ");
        String[] attributions = snapshot.getAttributions();
        for (int i = 0; i < attributions.length; i++) {
            if (i > 0) {
                sb.append(shortText ? " " : ", ");
            }
            AttributionFormatter.appendAttribution(sb, attributions[i], null);
        }
        TextView textView = new TextView(a);
        textView.setText(sb.toString());
        textView.setTextSize(10 * scale);
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());
        return textView;
    }
}
