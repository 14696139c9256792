// Stand-in for the web view plugin's API registrar (a library that can't be had here).
package app.webview;

import messaging.ChannelCodec;

public class ProxyApiRegistrar {
    public final Object instanceManager;
    public final Object binaryMessenger;
    private final ChannelCodec codec = new ChannelCodec();

    public ProxyApiRegistrar(Object instanceManager, Object binaryMessenger) {
        this.instanceManager = instanceManager;
        this.binaryMessenger = binaryMessenger;
    }

    public ChannelCodec codec() {
        return codec;
    }
}
