// Stand-in for the web view plugin's reply to removeStrongReference (a library that can't be had
// here): keeps the answer for the identifier.
package i2;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class h_2 implements Function1 {
    public final long identifier;
    public Object answer;

    public h_2(long identifier) {
        this.identifier = identifier;
    }

    public Object invoke(Object result) {
        answer = result;
        return Unit.INSTANCE;
    }
}
