// Stand-in for the web view plugin's WebViewClient API (a library that can't be had here).
package app.webview;

public final class ProxyApi {
    public final ProxyApiRegistrar registrar;

    public ProxyApi(ProxyApiRegistrar registrar) {
        this.registrar = registrar;
    }
}
