// Stand-in for kotlinx.coroutines.channels.BufferOverflow under its R8 name.
package J2;

public enum a_2 {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
