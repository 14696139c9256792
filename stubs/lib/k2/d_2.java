// Stand-in for the R8-renamed kotlin.Result: the value of a finished call.
package k2;

public final class d_2 {
    public final Object a;

    public d_2(Object value) {
        this.a = value;
    }
}
