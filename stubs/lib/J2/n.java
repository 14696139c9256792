// Stand-in for kotlinx.coroutines.channels.ConflatedBufferedChannel under its R8 name.
package J2;

public final class n extends c_2 {
    public n(int capacity, a_2 onBufferOverflow) {
        super(capacity, onBufferOverflow);
    }
}
