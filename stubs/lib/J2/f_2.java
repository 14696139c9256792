// Stand-in for kotlinx.coroutines.channels.Channel's companion under its R8 name: the default
// buffer size (64, or the kotlinx.coroutines.channels.defaultBuffer property).
package J2;

public final class f_2 {
    public static final int b = Integer.getInteger("kotlinx.coroutines.channels.defaultBuffer", 64);
}
