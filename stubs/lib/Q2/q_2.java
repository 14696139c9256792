// Stand-in for a bundled library's R8-renamed listener holder (a library that can't be had here).
package Q2;

import java.util.ArrayList;

public final class q_2 {
    public final ArrayList h = new ArrayList();
}
