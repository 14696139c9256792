// Stand-in for the map renderer's view (a library that can't be had here): counts render requests.
package org.maplibre.android.maps;

import android.content.Context;
import android.view.View;

public class MapView extends View {
    public int renderRequests;

    public MapView(Context context) {
        super(context);
    }

    public void requestRender() {
        renderRequests++;
    }
}
