// Stand-in for an R8-merged class of bundled libraries (which can't be had here): listOf, mapping a
// font file, and the emoji loader's callback that keeps the loaded repo (O) or the failure (N).
package L0;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;

public class a_2 {
    public volatile G3.c_2 repo;
    public volatile Throwable failure;

    public static List J(Object element) {
        return Collections.singletonList(element);
    }

    public static MappedByteBuffer M(Context context, Object fontFile) throws IOException {
        try (FileChannel channel = FileChannel.open(((File) fontFile).toPath(), StandardOpenOption.READ)) {
            return channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
    }

    public void O(G3.c_2 loaded) {
        repo = loaded;
    }

    public void N(Throwable error) {
        failure = error;
    }
}
