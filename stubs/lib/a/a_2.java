// Stand-in for a bundled library's R8-renamed node type (a library that can't be had here).
package a;

public class a_2 {
}
