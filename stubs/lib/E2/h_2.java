// Stand-in for the R8-renamed Kotlin reference type that holds its bound receiver in f.
package E2;

public abstract class h_2 {
    public final Object f;

    public h_2(Object receiver) {
        this.f = receiver;
    }
}
