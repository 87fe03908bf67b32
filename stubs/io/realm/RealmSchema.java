// Stand-in for Realm written for this project: io.realm.RealmSchema.
package io.realm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Lenient schema: every class name is taken to exist until remove() is called for it, so a
 * migration step can run against the in-memory store.
 */
public class RealmSchema {
    private final RealmStore store;
    private final Map<String, RealmObjectSchema> classes = new HashMap<>();
    private final Set<String> removed = new HashSet<>();

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        if (className == null || className.isEmpty()) throw new IllegalArgumentException("Null or empty class names are not allowed");
        if (removed.contains(className)) return null;
        RealmObjectSchema s = classes.get(className);
        if (s == null) {
            s = new RealmObjectSchema(store, className);
            classes.put(className, s);
        }
        return s;
    }

    public RealmObjectSchema create(String className) {
        // An existing class is silently replaced here, whereas Realm throws
        // IllegalArgumentException when the class already exists.
        removed.remove(className);
        classes.remove(className);
        return get(className);
    }

    public void remove(String className) {
        classes.remove(className);
        removed.add(className);
    }
}
