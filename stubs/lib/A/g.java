// Stand-in for the emoji library's typeface builder (a library that can't be had here).
package A;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;

public final class g {
    public static Typeface a(Context context, G.j_2[] fonts, int style) {
        return Typeface.create(Typeface.createFromFile((File) fonts[0].a), style);
    }
}
