// Stand-in for the UI engine's native bridge holder (a host that isn't rebuilt here).
package V1;

public final class b_2 {
    public final c_2 f = new c_2();
}
