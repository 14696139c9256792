// Stand-in for the UI engine's native bridge (a host that isn't rebuilt here): the prefetch loads
// the default font.
package V1;

import android.graphics.Typeface;

public final class c_2 {
    public volatile Typeface defaultFont;

    public void prefetchDefaultFontManager() {
        defaultFont = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
    }
}
