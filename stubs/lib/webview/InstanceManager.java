// Stand-in for the web view plugin's JavaScriptChannel API (a library that can't be had here).
package webview;

import bridge.ApiHelper;

public final class InstanceManager {
    public final ApiHelper apiHelper;

    public InstanceManager(ApiHelper apiHelper) {
        this.apiHelper = apiHelper;
    }
}
