package app.handler

import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // A failure while building the main-looper dispatcher is swallowed.
        val mainDispatcher = runCatching { HandlerContext(createAsyncHandler(Looper.getMainLooper()), false) }.getOrNull()
    }

    // Handler.createAsync is looked up reflectively and invoked for the given looper.
    @JvmStatic
    fun createAsyncHandler(looper: Looper): Handler {
        val handler = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java).invoke(null, looper)
        return handler as Handler
    }
}
