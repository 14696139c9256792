// Stand-in for a font callback of a bundled widget library (a library that can't be had here).
package widget;

import android.graphics.Typeface;

public interface TypefaceCallback {
    void applyTypeface(Typeface typeface);
}
