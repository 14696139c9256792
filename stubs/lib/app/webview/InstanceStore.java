// Stand-in for the web view plugin's instance manager (a library that can't be had here): the
// native instances the other side knows, by identity.
package app.webview;

import java.util.IdentityHashMap;
import java.util.Map;

public class InstanceStore {
    private final Map<Object, Long> identifiers = new IdentityHashMap<>();

    public long addHostCreatedInstance(Object instance) {
        long identifier = identifiers.size();
        identifiers.put(instance, identifier);
        return identifier;
    }

    public boolean containsInstance(Object instance) {
        return identifiers.containsKey(instance);
    }
}
