// Stand-in for an R8-merged class of two bundled libraries (which can't be had here): the web view
// plugin's channel call (messenger, name, codec) and the emoji font's metadata repo (typeface,
// metadata).
package G3;

import kotlin.jvm.functions.Function1;

import android.graphics.Typeface;

import java.util.List;

import app.messaging.ChannelMessenger;
import app.pigeon.PigeonCall;

public final class c_2 {
    public final Typeface typeface;
    public final List metadata;
    private final PigeonCall call;

    public c_2(Object messenger, String name, b2.m_2 codec, Object taskQueue) {
        this.call = new PigeonCall((ChannelMessenger) messenger, name, codec, taskQueue);
        this.typeface = null;
        this.metadata = null;
    }

    public c_2(Typeface typeface, List metadata) {
        this.call = null;
        this.typeface = typeface;
        this.metadata = metadata;
    }

    public void K(Object arguments, Function1 reply) {
        call.send(arguments, reply);
    }
}
