// Stand-in for the map plugin's holder of the offline manager (a library that can't be had here).
package widget;

public final class OfflineManagerHolder {
    public Object instance;
}
