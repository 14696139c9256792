// Stand-in for a callback of the map plugin (a library that can't be had here).
package plugin;

public interface ErrorCallback {
    void onError(String message);
}
