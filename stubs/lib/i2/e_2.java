// Stand-in for the web view plugin's instance manager API (a library that can't be had here): its
// messenger a and the codec supplier b.
package i2;

import kotlin.jvm.functions.Function0;

public final class e_2 {
    public static final Function0 b = () -> new b2.m_2();

    public final Object a;

    public e_2(Object messenger) {
        this.a = messenger;
    }
}
