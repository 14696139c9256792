// Stand-in for kotlinx.coroutines.channels.ConflatedBufferedChannel under its R8 name.
package J2;

import kotlinx.coroutines.channels.BufferOverflow;

public final class n extends c_2 {
    public n(int capacity, BufferOverflow onBufferOverflow) {
        super(capacity, onBufferOverflow);
    }
}
