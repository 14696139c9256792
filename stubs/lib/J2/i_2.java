// Stand-in for kotlinx.coroutines.channels.ChannelResult.Failed under its R8 name.
package J2;

public final class i_2 {
    public String toString() {
        return "Failed";
    }
}
