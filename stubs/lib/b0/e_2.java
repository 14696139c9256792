// Stand-in for the web view plugin's R8-renamed API holder (a library that can't be had here).
package b0;

public final class e_2 {
    public final Object e;

    public e_2(Object api) {
        this.e = api;
    }
}
