// Stand-in for the emoji library's font fetch result (a library that can't be had here).
package G;

public final class j_2 {
    public final Object a;
    public final int f;

    public j_2(Object font, int status) {
        this.a = font;
        this.f = status;
    }
}
