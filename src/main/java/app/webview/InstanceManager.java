/*
 * Identity set: equal but distinct objects count separately, adding the same object twice changes
 * nothing, and entries are never removed.
 */
package app.webview;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/** The native instances Dart knows, by identity. */
public final class InstanceManager {
    private final Set<Object> instances = Collections.newSetFromMap(new IdentityHashMap<>());

    public void addInstance(Object instance) {
        instances.add(instance);
    }

    public boolean containsInstance(Object instance) {
        return instances.contains(instance);
    }
}
