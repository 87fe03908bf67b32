// Stand-in for Realm written for this project: the in-memory object store behind one realm name (not a Realm API).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Objects are stored by reference: a managed object is the very instance the app holds, so field
 * changes are seen by every later query. One store per realm name, for the life of the process.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final String name;
    private final Map<Class<?>, ArrayList<RealmObject>> tables = new LinkedHashMap<>();
    final ReentrantLock writeLock = new ReentrantLock();
    /** Realm instances (any thread) that hold change listeners. */
    final Set<Realm> listeningRealms = Collections.newSetFromMap(new ConcurrentHashMap<Realm, Boolean>());

    private RealmStore(String name) {
        this.name = name;
    }

    static synchronized RealmStore get(String name) {
        RealmStore s = STORES.get(name);
        if (s == null) {
            s = new RealmStore(name);
            STORES.put(name, s);
        }
        return s;
    }

    private ArrayList<RealmObject> table(Class<?> type) {
        ArrayList<RealmObject> t = tables.get(type);
        if (t == null) {
            t = new ArrayList<>();
            tables.put(type, t);
        }
        return t;
    }

    /** Snapshot of the stored objects of a class, in insertion order. */
    synchronized List<RealmObject> all(Class<?> type) {
        ArrayList<RealmObject> t = tables.get(type);
        return t == null ? new ArrayList<RealmObject>() : new ArrayList<>(t);
    }

    synchronized List<RealmObject> allObjects() {
        List<RealmObject> out = new ArrayList<>();
        for (ArrayList<RealmObject> t : tables.values()) out.addAll(t);
        return out;
    }

    private RealmObject findByPrimaryKey(ModelInfo info, Object key) {
        for (RealmObject o : all(info.type)) {
            Object k = ModelInfo.get(info.primaryKey, o);
            if (key == null ? k == null : key.equals(k)) return o;
        }
        return null;
    }

    /**
     * Makes obj (and the objects it links to) managed by this store. With update, an object whose
     * primary key is already stored is copied onto the stored one, which is returned.
     */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> E manage(E obj, boolean update) {
        if (obj == null) throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        if (obj.realm$store == this) {
            if (!obj.realm$valid) throw new IllegalArgumentException("Only valid (not deleted) objects can be copied to Realm.");
            return obj;
        }
        if (obj.realm$store != null)
            throw new IllegalArgumentException("Object belongs to another Realm (" + obj.realm$store.name + ")");
        ModelInfo info = ModelInfo.of(obj.getClass());
        if (info.primaryKey != null) {
            Object key = ModelInfo.get(info.primaryKey, obj);
            RealmObject existing = findByPrimaryKey(info, key);
            if (existing != null) {
                if (!update)
                    throw new IllegalArgumentException("Primary key value already exists: " + key + " (" + info.className + ")");
                copyFields(info, obj, existing, update);
                return (E) existing;
            }
        }
        // The argument itself becomes the managed object here, unlike Realm's copyToRealm, which
        // returns a separate managed copy and leaves the argument unmanaged.
        obj.realm$store = this;
        obj.realm$valid = true;
        synchronized (this) {
            table(info.type).add(obj);
        }
        for (Field f : info.fields) {
            Object v = ModelInfo.get(f, obj);
            if (ModelInfo.isLink(f)) {
                if (v != null) ModelInfo.set(f, obj, manage((RealmObject) v, update));
            } else if (ModelInfo.isList(f)) {
                RealmList<Object> list = (RealmList<Object>) v;
                if (list == null || (list.store != null && list.owner != obj)) {
                    RealmList<Object> fresh = new RealmList<>();
                    if (list != null) fresh.data.addAll(list.data);
                    list = fresh;
                    ModelInfo.set(f, obj, list);
                }
                list.attach(this, obj, update);
            }
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    private void copyFields(ModelInfo info, RealmObject from, RealmObject to, boolean update) {
        for (Field f : info.fields) {
            Object v = ModelInfo.get(f, from);
            if (ModelInfo.isLink(f)) {
                ModelInfo.set(f, to, v == null ? null : manage((RealmObject) v, update));
            } else if (ModelInfo.isList(f)) {
                RealmList<Object> target = (RealmList<Object>) ModelInfo.get(f, to);
                List<Object> items = v == null ? new ArrayList<>() : new ArrayList<>(((RealmList<Object>) v).data);
                if (target == null) {
                    target = new RealmList<>();
                    ModelInfo.set(f, to, target);
                }
                target.data.clear();
                target.data.addAll(items);
                target.attach(this, to, update);
            } else {
                ModelInfo.set(f, to, v);
            }
        }
    }

    /** Removes obj, clears links to it and takes it out of every list. */
    void delete(RealmObject obj) {
        if (obj.realm$store != this || !obj.realm$valid)
            throw new IllegalStateException("Object is not managed by this Realm or was already deleted.");
        synchronized (this) {
            ArrayList<RealmObject> t = tables.get(obj.getClass());
            if (t != null) {
                for (int i = 0; i < t.size(); i++) {
                    if (t.get(i) == obj) {
                        t.remove(i);
                        break;
                    }
                }
            }
        }
        obj.realm$valid = false;
        for (RealmObject o : allObjects()) {
            for (Field f : ModelInfo.of(o.getClass()).fields) {
                if (ModelInfo.isLink(f)) {
                    if (ModelInfo.get(f, o) == obj) ModelInfo.set(f, o, null);
                } else if (ModelInfo.isList(f)) {
                    RealmList<?> l = (RealmList<?>) ModelInfo.get(f, o);
                    if (l != null) l.removeIdentity(obj);
                }
            }
        }
    }

    // ---- rollback support for cancelTransaction

    /** State of every stored object, taken when a write transaction begins. */
    static final class Snapshot {
        final Map<Class<?>, ArrayList<RealmObject>> tables = new LinkedHashMap<>();
        final IdentityHashMap<RealmObject, Object[]> values = new IdentityHashMap<>();
    }

    synchronized Snapshot snapshot() {
        Snapshot s = new Snapshot();
        for (Map.Entry<Class<?>, ArrayList<RealmObject>> e : tables.entrySet()) {
            s.tables.put(e.getKey(), new ArrayList<>(e.getValue()));
            for (RealmObject o : e.getValue()) {
                List<Field> fields = ModelInfo.of(o.getClass()).fields;
                // Only RealmList contents and Date values are saved by value; other mutable
                // values, such as a byte array changed in place, keep their change after restore,
                // whereas Realm's cancelTransaction discards every change made in the transaction.
                Object[] vals = new Object[fields.size() * 2];
                for (int i = 0; i < fields.size(); i++) {
                    Object v = ModelInfo.get(fields.get(i), o);
                    vals[2 * i] = v;
                    if (v instanceof RealmList) vals[2 * i + 1] = new ArrayList<>(((RealmList<?>) v).data);
                    else if (v instanceof java.util.Date) vals[2 * i + 1] = ((java.util.Date) v).getTime();
                }
                s.values.put(o, vals);
            }
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    synchronized void restore(Snapshot s) {
        for (ArrayList<RealmObject> t : tables.values())
            for (RealmObject o : t) if (!s.values.containsKey(o)) { o.realm$valid = false; o.realm$store = null; }
        tables.clear();
        for (Map.Entry<Class<?>, ArrayList<RealmObject>> e : s.tables.entrySet())
            tables.put(e.getKey(), new ArrayList<>(e.getValue()));
        for (Map.Entry<RealmObject, Object[]> e : s.values.entrySet()) {
            RealmObject o = e.getKey();
            o.realm$store = this;
            o.realm$valid = true;
            List<Field> fields = ModelInfo.of(o.getClass()).fields;
            Object[] vals = e.getValue();
            for (int i = 0; i < fields.size(); i++) {
                Object v = vals[2 * i];
                if (v instanceof RealmList) {
                    RealmList<Object> l = (RealmList<Object>) v;
                    l.data.clear();
                    l.data.addAll((List<Object>) vals[2 * i + 1]);
                } else if (v instanceof java.util.Date) {
                    ((java.util.Date) v).setTime((Long) vals[2 * i + 1]);
                }
                ModelInfo.set(fields.get(i), o, v);
            }
        }
    }

    /** Tells every listening Realm instance (on its own Looper) that a commit happened. */
    void notifyCommitted() {
        for (Realm r : listeningRealms) r.postNotify();
    }
}
