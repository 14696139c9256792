// Stand-in for the web view plugin's WebViewClient (a library that can't be had here).
package app.webview;

import android.webkit.WebViewClient;

public class WebViewClientImpl extends WebViewClient {
    public final ProxyApi api;

    public WebViewClientImpl(ProxyApi api) {
        this.api = api;
    }
}
