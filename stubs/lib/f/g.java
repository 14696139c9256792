// Stand-in for the activity library's R8-renamed activity (a library that can't be had here):
// c() invalidates its options menu.
package f;

public class g {
    public int menuInvalidations;

    public static void c(g activity) {
        activity.menuInvalidations++;
    }
}
