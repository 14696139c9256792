// Stand-in for the web view plugin's reply callback (a library that can't be had here): hands the
// answer on as a finished result.
package app.webview;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ReplyHandler implements Function1 {
    public final int id;
    public final Function1 onResult;

    public ReplyHandler(int id, Function1 onResult) {
        this.id = id;
        this.onResult = onResult;
    }

    public Object invoke(Object answer) {
        onResult.invoke(new k2.d_2(answer));
        return Unit.INSTANCE;
    }
}
