// Stand-in for the R8-merged emoji metadata reader.
package android.support.v4.media.session;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class a_2 {
    /** Reads the metadata as big-endian ints from the start of the buffer. */
    public static List z(ByteBuffer buffer) {
        ByteBuffer view = buffer.duplicate();
        view.rewind();
        List values = new ArrayList();
        while (view.remaining() >= 4) {
            values.add(view.getInt());
        }
        return values;
    }
}
