// Stand-in for the R8-renamed kotlin.jvm.internal.FunctionReferenceImpl: a bound function
// reference whose receiver is f.
package y2;

import kotlin.jvm.internal.FunctionReferenceImpl;

public abstract class f_2 extends FunctionReferenceImpl {
    public final Object f;

    public f_2(int arity, Object receiver, Class owner, String name, String signature, int flags, int mode) {
        super(arity, receiver, owner, name, signature, flags);
        this.f = receiver;
    }
}
