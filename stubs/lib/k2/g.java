// Stand-in for the R8-renamed kotlin.Unit.
package k2;

public final class g {
    public static final g a = new g();

    public String toString() {
        return "kotlin.Unit";
    }
}
