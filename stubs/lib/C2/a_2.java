// Stand-in for the R8-renamed kotlin.ranges.IntProgression: first e, last f, step g.
package C2;

public final class a_2 {
    public final int e;
    public final int f;
    public final int g;

    public a_2(int first, int last, int step) {
        this.e = first;
        this.f = last;
        this.g = step;
    }
}
