// Stand-in for Realm written for this project: one change listener on a results, list or object (not a Realm API).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Remembers what its target looked like when last reported and calls the listener when that
 * changes (field values of the objects and of the objects they link to are compared).
 */
final class ChangeRegistration {
    final Realm realm;
    final Object target;
    final Object listener;
    final boolean ordered;
    boolean initialPending;
    private List<Object> lastState;

    ChangeRegistration(Realm realm, Object target, Object listener, boolean ordered, boolean initialPending) {
        this.realm = realm;
        this.target = target;
        this.listener = listener;
        this.ordered = ordered;
        this.initialPending = initialPending;
        this.lastState = state();
    }

    private List<Object> state() {
        List<Object> out = new ArrayList<>();
        if (target instanceof RealmObject) {
            RealmObject o = (RealmObject) target;
            out.add(o.isValid());
            if (o.isValid()) fingerprint(o, 2, out, new IdentityHashMap<Object, Boolean>());
        } else {
            List<?> items = target instanceof RealmResults ? ((RealmResults<?>) target).evaluate()
                    : ((RealmList<?>) target).snapshot();
            out.add(items.size());
            for (Object item : items) {
                out.add(new Identity(item));
                if (item instanceof RealmObject) fingerprint((RealmObject) item, 1, out, new IdentityHashMap<Object, Boolean>());
                else out.add(item);
            }
        }
        return out;
    }

    private static void fingerprint(RealmObject o, int depth, List<Object> out, IdentityHashMap<Object, Boolean> seen) {
        if (seen.put(o, Boolean.TRUE) != null) return;
        out.add(o.isValid());
        if (!o.isValid()) return;
        for (Field f : ModelInfo.of(o.getClass()).fields) {
            Object v = ModelInfo.get(f, o);
            if (v instanceof RealmObject) {
                out.add(new Identity(v));
                if (depth > 0) fingerprint((RealmObject) v, depth - 1, out, seen);
            } else if (v instanceof RealmList) {
                List<?> items = ((RealmList<?>) v).snapshot();
                out.add(items.size());
                for (Object item : items) {
                    out.add(new Identity(item));
                    if (depth > 0 && item instanceof RealmObject) fingerprint((RealmObject) item, depth - 1, out, seen);
                }
            } else if (v instanceof java.util.Date) {
                out.add(((java.util.Date) v).getTime());
            } else if (v instanceof byte[]) {
                out.add(java.util.Arrays.toString((byte[]) v));
            } else {
                out.add(v);
            }
        }
    }

    /** Runs on the Realm's Looper thread: reports the first load or a change since the last report. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void check(boolean initial) {
        if (initial && !initialPending) return;
        List<Object> now = state();
        boolean changed = !now.equals(lastState);
        lastState = now;
        if (initial) initialPending = false;
        else if (!changed || initialPending) return;
        final OrderedCollectionChangeSet.State st = initial ? OrderedCollectionChangeSet.State.INITIAL
                : OrderedCollectionChangeSet.State.UPDATE;
        // Only getState is answered here; Realm's own change set also lists the deleted, inserted
        // and changed indices and ranges.
        OrderedCollectionChangeSet changeSet = new OrderedCollectionChangeSet() {
            @Override
            public State getState() {
                return st;
            }
        };
        if (ordered)
            ((OrderedRealmCollectionChangeListener) listener).onChange(target, changeSet);
        else
            ((RealmChangeListener) listener).onChange(target);
    }

    /** Compares objects by identity inside state lists. */
    private static final class Identity {
        final Object ref;

        Identity(Object ref) {
            this.ref = ref;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Identity && ((Identity) o).ref == ref;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(ref);
        }
    }
}
