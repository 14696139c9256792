// Stand-in for an R8-renamed companion of the web view plugin (a library that can't be had here).
package i2;

public final class j0_2 {
    public static final int h = 3;
}
