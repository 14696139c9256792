/*
 * Stand-in for the TUN device, which can't be had under Robolectric: a shadow of
 * VpnService.Builder whose establish() hands the service one end of a Unix-domain socket pair as
 * its TUN descriptor. The other end is the device side: what is written to it reaches the
 * service as packets read from the TUN, and what the service writes to the TUN can be read from it.
 * The apps kept outside the VPN are checked against the installed packages and kept for a look.
 */
package stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static volatile SocketChannel device;
    private static volatile SocketChannel serviceEnd;
    /** The apps that the last established TUN leaves outside the VPN. */
    public static volatile Set<String> disallowedApplications = Set.of();
    private final Set<String> disallowed = new HashSet<>();

    @RealObject
    private VpnService.Builder builder;

    /** The device side of the TUN that the last establish() handed out. */
    public static SocketChannel device() {
        return device;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        disallowedApplications = Set.copyOf(disallowed);
        Path dir = Files.createTempDirectory("tun");
        Path socketPath = dir.resolve("tun.sock");
        try (ServerSocketChannel listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
            listener.bind(UnixDomainSocketAddress.of(socketPath));
            SocketChannel deviceSide = SocketChannel.open(UnixDomainSocketAddress.of(socketPath));
            serviceEnd = listener.accept();
            device = deviceSide;
        } finally {
            Files.deleteIfExists(socketPath);
            Files.deleteIfExists(dir);
        }
        var getFd = serviceEnd.getClass().getMethod("getFD");
        getFd.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) getFd.invoke(serviceEnd);
        return ParcelFileDescriptor.class.getConstructor(FileDescriptor.class).newInstance(fd);
    }
}
