// Stand-in for the UI engine's platform view (a host that isn't rebuilt here).
package io.flutter.plugin.platform;

public final class q_2 {
    public boolean visible = true;

    public void e(boolean visible) {
        this.visible = visible;
    }
}
