// Stand-in for the lifecycle library's event (a library that can't be had here).
package androidx.lifecycle;

public enum l_2 {
    ON_CREATE,
    ON_START,
    ON_RESUME,
    ON_PAUSE,
    ON_STOP,
    ON_DESTROY
}
