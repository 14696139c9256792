// Stand-in for the R8-renamed kotlin.collections.MapsKt: mapOf(pairs), in insertion order.
package l2;

import java.util.LinkedHashMap;
import java.util.Map;

import k2.b_2;

public final class r_2 {
    public static Map O(b_2... pairs) {
        LinkedHashMap map = new LinkedHashMap();
        for (b_2 pair : pairs) {
            map.put(pair.a, pair.b);
        }
        return map;
    }
}
