// Stand-in for the R8-renamed marker of a coroutine exception pre-handler.
package o2;

public interface g {
}
