// Stand-in for kotlinx.coroutines.CoroutineExceptionHandler's key under its R8 name.
package H2;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineExceptionHandler;

public final class t_2 {
    public static final CoroutineContext.Key e = CoroutineExceptionHandler.Key;
}
