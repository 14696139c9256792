// Stand-in for the R8-renamed kotlin.jvm.functions.Function0.
package x2;

public interface a_2 {
    Object a();
}
