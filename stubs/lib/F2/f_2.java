// Stand-in for the R8-renamed Kotlin function type that schedules a Runnable.
package F2;

public interface f_2 {
    void g(Runnable task);
}
