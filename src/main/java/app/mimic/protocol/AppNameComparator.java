package app.mimic.protocol;

import java.util.Comparator;
import java.util.Map;

/** Orders the app maps of the launcher list by their "name", ignoring case. */
public final class AppNameComparator implements Comparator {
    @Override
    public int compare(Object first, Object second) {
        return String.CASE_INSENSITIVE_ORDER.compare((String) ((Map) first).get("name"), (String) ((Map) second).get("name"));
    }
}
