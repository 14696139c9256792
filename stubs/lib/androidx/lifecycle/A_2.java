// Stand-in for the lifecycle library's process lifecycle owner (a library that can't be had here):
// started (e) and resumed (f) activity counts, pause (g) and stop (h) sent, its registry j.
package androidx.lifecycle;

public final class A_2 {
    public int e;
    public int f;
    public boolean g;
    public boolean h;
    public final u_2 j = new u_2();
}
