// Stand-in for the R8-renamed kotlin.jvm.functions.Function1.
package x2;

public interface l_2 {
    Object g(Object obj);
}
