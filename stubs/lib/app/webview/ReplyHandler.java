// Stand-in for the web view plugin's reply callback (a library that can't be had here): hands the
// answer on as a finished result.
package app.webview;

public final class ReplyHandler implements x2.l_2 {
    public final int id;
    public final x2.l_2 onResult;

    public ReplyHandler(int id, x2.l_2 onResult) {
        this.id = id;
        this.onResult = onResult;
    }

    public Object g(Object answer) {
        onResult.g(new k2.d_2(answer));
        return k2.g.a;
    }
}
