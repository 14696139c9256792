// Stand-in for kotlinx.coroutines.channels.BufferedChannel under its R8 name: its capacity and
// what it does when the buffer is full.
package J2;

import kotlinx.coroutines.channels.BufferOverflow;

public class c_2 {
    public final int capacity;
    public final BufferOverflow onBufferOverflow;

    public c_2(int capacity) {
        this(capacity, BufferOverflow.SUSPEND);
    }

    protected c_2(int capacity, BufferOverflow onBufferOverflow) {
        this.capacity = capacity;
        this.onBufferOverflow = onBufferOverflow;
    }
}
