// Stand-in for the UI engine's loader (a host that isn't rebuilt here).
package V1;

public final class a_2 {
    public final b_2 b;

    public a_2(b_2 engine) {
        this.b = engine;
    }
}
