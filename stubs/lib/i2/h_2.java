// Stand-in for the web view plugin's reply to removeStrongReference (a library that can't be had
// here): keeps the answer for the identifier.
package i2;

public final class h_2 implements x2.l_2 {
    public final long identifier;
    public Object answer;

    public h_2(long identifier) {
        this.identifier = identifier;
    }

    public Object g(Object result) {
        answer = result;
        return k2.g.a;
    }
}
