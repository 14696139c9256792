// Stand-in for the web view plugin's generated channel call (a library that can't be had here).
package app.pigeon;

import kotlin.jvm.functions.Function1;

import app.messaging.ChannelMessenger;
import messaging.ChannelCodec;

public final class PigeonCall {
    private final ChannelMessenger messenger;
    private final String name;
    private final ChannelCodec codec;

    public PigeonCall(ChannelMessenger messenger, String name, ChannelCodec codec, Object taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(Object arguments, Function1 reply) {
        messenger.send(name, codec.encode(arguments), reply);
    }
}
