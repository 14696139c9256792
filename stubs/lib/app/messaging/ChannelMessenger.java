// Stand-in for the web view plugin's binary messenger (a library that can't be had here): delivers
// each message in process to the handler set for its channel and hands the answer to the reply.
package app.messaging;

import kotlin.jvm.functions.Function1;

import java.util.HashMap;
import java.util.Map;

public class ChannelMessenger {
    private final Map<String, Function1> handlers = new HashMap<>();

    public void setMessageHandler(String channel, Function1 handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, Object message, Function1 reply) {
        Function1 handler = handlers.get(channel);
        Object answer = handler == null ? null : handler.invoke(message);
        if (reply != null) {
            reply.invoke(answer);
        }
    }
}
