/*
 * Packs several one-argument callbacks into one Function1, chosen by id. The callbacks are: byte
 * formatting (hex for 0, unsigned decimal for 1 and 3), sleeping for a Long delay, closing a
 * DatagramSocket, connecting or closing a MimicProtocol, and reading fields of an R2.b_2. Checked
 * exceptions from the chosen branch are rethrown unchanged through sneakyThrow. Callers must pass
 * the argument type their id expects, or the cast fails with ClassCastException.
 */
package app.mimic.protocol;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import i2.Z_2;
import i2.f0_2;
import i2.j0_2;

import java.net.DatagramSocket;
import java.util.Arrays;

// One-argument callback whose behaviour is selected by id.
public final class DispatchFunction implements Function1 {
    public final int id;

    public DispatchFunction(int id) {
        this.id = id;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            String format;
            Unit done = Unit.INSTANCE;
            switch (this.id) {
                case 0:
                    byte b = ((Byte) obj).byteValue();
                    // Two lowercase hex digits, with negative bytes taken as unsigned: -1 becomes
                    // "ff" and 10 becomes "0a".
                    format = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1));
                    return format;
                case 1:
                    // Masking with 255 maps the signed byte to 0..255, so -128 gives "128".
                    return String.valueOf(((Byte) obj).byteValue() & 255);
                case 2:
                    long longValue = (Long) obj;
                    // Zero or negative delays return at once. An interrupt during the sleep is
                    // rethrown as InterruptedException.
                    if (longValue > 0) {
                        Thread.sleep(longValue);
                    }
                    return done;
                case 3:
                    return String.valueOf(((Byte) obj).byteValue() & 255);
                case 4:
                    DatagramSocket datagramSocket = (DatagramSocket) obj;
                    Intrinsics.checkNotNullParameter(datagramSocket, "it");
                    try {
                        datagramSocket.close();
                    } catch (Throwable th) {
                        // A failed close is ignored.
                    }
                    return done;
                case 5:
                    MimicProtocol protocol = (MimicProtocol) obj;
                    Intrinsics.checkNotNullParameter(protocol, "it");
                    protocol.connect();
                    return done;
                case 6:
                    MimicProtocol protocol2 = (MimicProtocol) obj;
                    Intrinsics.checkNotNullParameter(protocol2, "it");
                    protocol2.close();
                    return done;
                case 7:
                    R2.b_2 entry = (R2.b_2) obj;
                    Intrinsics.checkNotNullParameter(entry, "it");
                    a.a_2 parent = entry.g_2;
                    // Returns the entry's g_2 only when it is itself an R2.b_2, and null
                    // otherwise.
                    return parent instanceof R2.b_2 ? (R2.b_2) parent : null;
                case 8:
                    R2.b_2 userInfo = (R2.b_2) obj;
                    Intrinsics.checkNotNullParameter(userInfo, "it");
                    // Joins fields e and f around an equals sign: e "a" and f "1" give "a=1".
                    return userInfo.e + "=" + userInfo.f;
                case 9:
                    // Ids 9, 10 and 11, and any id not listed, only cast the argument to k2.d_2
                    // and return null.
                    k2.d_2 input = (k2.d_2) obj;
                    return null;
                case 10:
                    k2.d_2 input2 = (k2.d_2) obj;
                    int i = Z_2.h;
                    return null;
                case 11:
                    k2.d_2 input3 = (k2.d_2) obj;
                    int i2 = f0_2.c;
                    return null;
                default:
                    k2.d_2 input4 = (k2.d_2) obj;
                    int i3 = j0_2.h;
                    return null;
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
