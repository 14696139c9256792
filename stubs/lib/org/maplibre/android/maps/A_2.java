// Stand-in for the map renderer's R8-renamed runnable posted to its view: asks the view to render.
package org.maplibre.android.maps;

import android.view.View;

public final class A_2 implements Runnable {
    public final int kind;
    public final View view;

    public A_2(int kind, View view) {
        this.kind = kind;
        this.view = view;
    }

    public void run() {
        ((MapView) view).requestRender();
    }
}
