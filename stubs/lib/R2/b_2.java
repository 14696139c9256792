// Stand-in for a bundled library's R8-renamed node with a parent g_2 and a name e and value f (a
// library that can't be had here).
package R2;

public final class b_2 extends a.a_2 {
    public final a.a_2 g_2;
    public final Object e;
    public final Object f;

    public b_2(a.a_2 parent, Object name, Object value) {
        this.g_2 = parent;
        this.e = name;
        this.f = value;
    }
}
