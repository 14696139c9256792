// Stand-in for kotlinx.coroutines.channels.BufferedChannel under its R8 name: its capacity and
// what it does when the buffer is full.
package J2;

public class c_2 {
    public final int capacity;
    public final a_2 onBufferOverflow;

    public c_2(int capacity) {
        this(capacity, a_2.SUSPEND);
    }

    protected c_2(int capacity, a_2 onBufferOverflow) {
        this.capacity = capacity;
        this.onBufferOverflow = onBufferOverflow;
    }
}
