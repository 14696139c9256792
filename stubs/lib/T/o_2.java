// Stand-in for the emoji library's font metadata loader (a library that can't be had here): the
// font is a file given by the caller; c() fetches it, b() cleans up.
package T;

import android.content.Context;

import java.io.File;

public final class o_2 {
    public final Context a;
    public final Object d = new Object();
    public L0.a_2 h;
    private final File font;

    public o_2(Context context, File font, L0.a_2 callback) {
        this.a = context;
        this.font = font;
        this.h = callback;
    }

    /** Status 0 when the font file is there, 1 (not found) when it isn't. */
    public G.j_2 c() {
        return new G.j_2(font, font.isFile() ? 0 : 1);
    }

    public void b() {
        synchronized (d) {
            h = null;
        }
    }
}
