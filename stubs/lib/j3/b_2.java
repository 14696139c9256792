// Stand-in for the R8-renamed kotlin.io.TextStreamsKt; hands on to kotlin-stdlib.
package j3;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

public final class b_2 {
    public static String G(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
