// Stand-in for the R8-renamed kotlin.text.Charsets.
package F2;

import java.nio.charset.Charset;

public final class a_2 {
    public static final Charset a = kotlin.text.Charsets.UTF_8;
}
