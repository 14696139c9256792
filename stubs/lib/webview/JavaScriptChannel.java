// Stand-in for the web view plugin's JavaScript channel (a library that can't be had here).
package webview;

public final class JavaScriptChannel {
    public final InstanceManager api;

    public JavaScriptChannel(InstanceManager api) {
        this.api = api;
    }
}
