// Stand-in for the web view plugin's message codec (a library that can't be had here): messages
// stay in process, so a list is passed on as a copy of itself.
package messaging;

import java.util.ArrayList;
import java.util.List;

public class ChannelCodec {
    public Object encode(Object message) {
        return message instanceof List ? new ArrayList((List) message) : message;
    }
}
