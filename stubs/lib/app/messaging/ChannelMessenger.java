// Stand-in for the web view plugin's binary messenger (a library that can't be had here): delivers
// each message in process to the handler set for its channel and hands the answer to the reply.
package app.messaging;

import java.util.HashMap;
import java.util.Map;

public class ChannelMessenger {
    private final Map<String, x2.l_2> handlers = new HashMap<>();

    public void setMessageHandler(String channel, x2.l_2 handler) {
        handlers.put(channel, handler);
    }

    public void send(String channel, Object message, x2.l_2 reply) {
        x2.l_2 handler = handlers.get(channel);
        Object answer = handler == null ? null : handler.g(message);
        if (reply != null) {
            reply.g(answer);
        }
    }
}
