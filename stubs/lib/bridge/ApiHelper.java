// Stand-in for the web view plugin's API registrar (a library that can't be had here), under the
// names its JavaScriptChannel API reads.
package bridge;

import app.webview.ProxyApiRegistrar;

public final class ApiHelper extends ProxyApiRegistrar {
    public final Object instanceStore;
    public final Object messenger;

    public ApiHelper(Object instanceStore, Object messenger) {
        super(instanceStore, messenger);
        this.instanceStore = instanceStore;
        this.messenger = messenger;
    }
}
