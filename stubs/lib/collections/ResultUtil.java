// Stand-in for kotlin.collections.MapsKt.mapOf over the entries, in order.
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.ValueEntry;

public final class ResultUtil {
    public static Map toMap(ValueEntry[] entries) {
        Map map = new LinkedHashMap();
        for (ValueEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
