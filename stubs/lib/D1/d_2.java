// Stand-in for the web view plugin's R8-renamed reply adapter (a library that can't be had here):
// hands the answer to the target as a finished result.
package D1;

import kotlin.jvm.functions.Function1;

public final class d_2 implements Function1 {
    public final int kind;
    public final Object target;

    public d_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public Object invoke(Object answer) {
        return ((Function1) target).invoke(new k2.d_2(answer));
    }
}
