// Stand-in for Realm written for this project: io.realm.RealmQuery, evaluated over the stored objects.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Conditions are AND-ed; or() starts a new alternative of the current group; not() negates the
 * next condition or group. A field path such as "tasks.state" goes through links and lists, and
 * a condition on a list path holds when any element matches.
 */
public class RealmQuery<E> {
    interface Cond {
        boolean test(RealmObject o);
    }

    private static final class Group {
        final List<List<Cond>> alternatives = new ArrayList<>();
        boolean negate;

        Group() {
            alternatives.add(new ArrayList<Cond>());
        }
    }

    final Realm realm;
    private final RealmStore store;
    private final Class<E> clazz;
    private final RealmList<E> list;
    private final ArrayDeque<Group> groups = new ArrayDeque<>();
    private boolean pendingNot;
    private final List<String> sortFields = new ArrayList<>();
    private final List<Sort> sortOrders = new ArrayList<>();
    private String distinctField;

    RealmQuery(Realm realm, RealmStore store, Class<E> clazz, RealmList<E> list) {
        this.realm = realm;
        this.store = store;
        this.clazz = clazz;
        this.list = list;
        groups.push(new Group());
    }

    // ---- building

    private RealmQuery<E> add(final String path, final Cond cond) {
        checkPath(path);
        Cond c = cond;
        if (pendingNot) {
            pendingNot = false;
            c = new Cond() {
                @Override
                public boolean test(RealmObject o) {
                    return !cond.test(o);
                }
            };
        }
        List<List<Cond>> alts = groups.peek().alternatives;
        alts.get(alts.size() - 1).add(c);
        return this;
    }

    private interface ValueTest {
        boolean test(Object value);
    }

    /** Condition that holds when any value found at the path passes the test. */
    private RealmQuery<E> anyValue(final String path, final ValueTest t) {
        final String[] parts = path.split("\\.");
        return add(path, new Cond() {
            @Override
            public boolean test(RealmObject o) {
                for (Object v : values(o, parts, true)) if (t.test(v)) return true;
                return false;
            }
        });
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalToValue(fieldName, value, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equalToValue(fieldName, value, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return equalToValue(fieldName, value, false);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equalToValue(fieldName, value, false);
    }

    /**
     * A value whose type differs from the field's never matches here, so equalTo with a String on
     * an integer field selects nothing; Realm instead throws IllegalArgumentException for such a
     * type mismatch.
     */
    private RealmQuery<E> equalToValue(String fieldName, final Object value, final boolean ignoreCase) {
        return anyValue(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return same(v, value, ignoreCase);
            }
        });
    }

    public RealmQuery<E> notEqualTo(String fieldName, final Integer value) {
        return anyValue(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return !same(v, value, false);
            }
        });
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        return inValues(fieldName, values);
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return inValues(fieldName, values);
    }

    public RealmQuery<E> in(String fieldName, Long[] values) {
        return inValues(fieldName, values);
    }

    private RealmQuery<E> inValues(String fieldName, final Object[] values) {
        if (values == null) throw new IllegalArgumentException("Non-null 'values' must be provided.");
        final Object[] copy = values.clone();
        return anyValue(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                for (Object x : copy) if (same(v, x, false)) return true;
                return false;
            }
        });
    }

    public RealmQuery<E> greaterThan(String fieldName, final long value) {
        return anyValue(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return v != null && compare(v, value) > 0;
            }
        });
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, final int value) {
        return anyValue(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return v != null && compare(v, value) >= 0;
            }
        });
    }

    public RealmQuery<E> lessThan(String fieldName, final int value) {
        return anyValue(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return v != null && compare(v, value) < 0;
            }
        });
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return contains(fieldName, value, Case.SENSITIVE);
    }

    public RealmQuery<E> contains(String fieldName, final String value, final Case casing) {
        if (value == null) throw new IllegalArgumentException("Non-null value must be provided.");
        return anyValue(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                if (!(v instanceof String)) return false;
                return casing == Case.INSENSITIVE ? ((String) v).toLowerCase().contains(value.toLowerCase())
                        : ((String) v).contains(value);
            }
        });
    }

    public RealmQuery<E> beginsWith(String fieldName, final String value) {
        if (value == null) throw new IllegalArgumentException("Non-null value must be provided.");
        return anyValue(fieldName, new ValueTest() {
            @Override
            public boolean test(Object v) {
                return v instanceof String && ((String) v).startsWith(value);
            }
        });
    }

    public RealmQuery<E> isNull(String fieldName) {
        final String[] parts = fieldName.split("\\.");
        return add(fieldName, new Cond() {
            @Override
            public boolean test(RealmObject o) {
                return values(o, parts, false).contains(null);
            }
        });
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        final String[] parts = fieldName.split("\\.");
        return add(fieldName, new Cond() {
            @Override
            public boolean test(RealmObject o) {
                for (Object v : values(o, parts, false)) if (v != null) return true;
                return false;
            }
        });
    }

    public RealmQuery<E> isEmpty(String fieldName) {
        return emptiness(fieldName, true);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return emptiness(fieldName, false);
    }

    /**
     * On a field that is not a String, byte[] or RealmList, every non-null value counts as not
     * empty here, so isEmpty gives false and isNotEmpty true; Realm throws
     * IllegalArgumentException for such a field type.
     */
    private RealmQuery<E> emptiness(String fieldName, final boolean wantEmpty) {
        final String[] parts = fieldName.split("\\.");
        return add(fieldName, new Cond() {
            @Override
            public boolean test(RealmObject o) {
                for (Object v : values(o, parts, false)) {
                    boolean empty;
                    if (v instanceof String) empty = ((String) v).isEmpty();
                    else if (v instanceof RealmList) empty = ((RealmList<?>) v).data.isEmpty();
                    else if (v instanceof byte[]) empty = ((byte[]) v).length == 0;
                    else if (v == null) continue;
                    else empty = false;
                    if (empty == wantEmpty) return true;
                }
                return false;
            }
        });
    }

    public RealmQuery<E> beginGroup() {
        Group g = new Group();
        g.negate = pendingNot;
        pendingNot = false;
        groups.push(g);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) throw new UnsupportedOperationException("Missing left-parenthesis before right-parenthesis");
        final Cond c = compile(groups.pop());
        List<List<Cond>> alts = groups.peek().alternatives;
        alts.get(alts.size() - 1).add(c);
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<Cond>());
        return this;
    }

    public RealmQuery<E> not() {
        pendingNot = !pendingNot;
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        checkPath(fieldName);
        sortFields.add(fieldName);
        sortOrders.add(sortOrder);
        return this;
    }

    public RealmQuery<E> distinct(String fieldName) {
        checkPath(fieldName);
        distinctField = fieldName;
        return this;
    }

    // ---- running

    public long count() {
        return freeze().evaluate().size();
    }

    /** Long for integer columns, Double for floating ones; null when no object has a value. */
    public Number max(String fieldName) {
        // Values that are not numbers are skipped, so max over a String field gives null here,
        // where Realm throws IllegalArgumentException for a field that is not a number type.
        String[] parts = fieldName.split("\\.");
        Number best = null;
        for (E e : freeze().evaluate()) {
            for (Object v : values((RealmObject) e, parts, true)) {
                if (!(v instanceof Number)) continue;
                Number n = (v instanceof Double || v instanceof Float) ? (Number) ((Number) v).doubleValue()
                        : (Number) ((Number) v).longValue();
                if (best == null || compare(n, best) > 0) best = n;
            }
        }
        return best;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, freeze());
    }

    public RealmResults<E> findAllAsync() {
        // Unlike Realm, whose async results stay empty and not loaded until a background query
        // finishes, these results evaluate on each read and show matches at once; the only async
        // step is the mark kept by realm.
        if (realm == null) throw new IllegalStateException("Async queries need a Realm");
        RealmResults<E> results = new RealmResults<>(realm, freeze());
        realm.markAsyncPending(results);
        return results;
    }

    public E findFirst() {
        List<E> all = freeze().evaluate();
        return all.isEmpty() ? null : all.get(0);
    }

    /** Never null: when nothing matches, an invalid placeholder object is returned. */
    @SuppressWarnings("unchecked")
    public E findFirstAsync() {
        if (realm == null) throw new IllegalStateException("Async queries need a Realm");
        // A match comes back already loaded, where Realm hands back an object that fills in later;
        // with no class known and no match, this returns null, although Realm's findFirstAsync
        // never returns null.
        E first = findFirst();
        if (first == null && clazz != null) {
            RealmObject placeholder = (RealmObject) ModelInfo.of(clazz).newInstance();
            placeholder.realm$placeholderOf = realm;
            first = (E) placeholder;
        }
        if (first != null) realm.markAsyncPending(first);
        return first;
    }

    // ---- evaluation

    /** Immutable form of the query that results re-run on every read. */
    final class Frozen {
        private final Cond cond;
        private final List<String> sortFields;
        private final List<Sort> sortOrders;
        private final String distinctField;

        Frozen(Cond cond) {
            this.cond = cond;
            this.sortFields = new ArrayList<>(RealmQuery.this.sortFields);
            this.sortOrders = new ArrayList<>(RealmQuery.this.sortOrders);
            this.distinctField = RealmQuery.this.distinctField;
        }

        @SuppressWarnings("unchecked")
        List<E> evaluate() {
            List<RealmObject> source = new ArrayList<>();
            if (list != null) {
                for (Object o : list.snapshot()) if (o instanceof RealmObject) source.add((RealmObject) o);
            } else {
                source.addAll(store.all(clazz));
            }
            List<E> out = new ArrayList<>();
            for (RealmObject o : source) if (o.isValid() && cond.test(o)) out.add((E) o);
            for (int i = sortFields.size() - 1; i >= 0; i--) {
                final String[] parts = sortFields.get(i).split("\\.");
                final boolean desc = sortOrders.get(i) == Sort.DESCENDING;
                Collections.sort(out, new Comparator<E>() {
                    @Override
                    public int compare(E a, E b) {
                        int c = RealmQuery.compare(first((RealmObject) a, parts), first((RealmObject) b, parts));
                        return desc ? -c : c;
                    }
                });
            }
            if (distinctField != null) {
                String[] parts = distinctField.split("\\.");
                Set<Object> seen = new HashSet<>();
                List<E> unique = new ArrayList<>();
                for (E e : out) {
                    Object key = first((RealmObject) e, parts);
                    if (key instanceof Date) key = ((Date) key).getTime();
                    if (seen.add(key == null ? Collections.emptyList() : key)) unique.add(e);
                }
                out = unique;
            }
            return out;
        }
    }

    Frozen freeze() {
        if (groups.size() != 1) throw new UnsupportedOperationException("Missing right-parenthesis");
        return new Frozen(compile(groups.peek()));
    }

    private static Cond compile(Group g) {
        final List<List<Cond>> alts = new ArrayList<>();
        for (List<Cond> a : g.alternatives) alts.add(new ArrayList<>(a));
        final boolean negate = g.negate;
        return new Cond() {
            @Override
            public boolean test(RealmObject o) {
                boolean any = false;
                for (List<Cond> alt : alts) {
                    boolean all = true;
                    for (Cond c : alt) {
                        if (!c.test(o)) {
                            all = false;
                            break;
                        }
                    }
                    if (all) {
                        any = true;
                        break;
                    }
                }
                return negate != any;
            }
        };
    }

    private static Object first(RealmObject o, String[] parts) {
        List<Object> v = values(o, parts, true);
        return v.isEmpty() ? null : v.get(0);
    }

    /** Values at the path; a null link on the way yields null. */
    static List<Object> values(RealmObject o, String[] parts, boolean expandLastList) {
        List<Object> out = new ArrayList<>();
        collect(o, parts, 0, out, expandLastList);
        return out;
    }

    private static void collect(Object o, String[] parts, int i, List<Object> out, boolean expandLastList) {
        if (!(o instanceof RealmObject)) {
            out.add(null);
            return;
        }
        Field f = ModelInfo.of(o.getClass()).field(parts[i]);
        Object v = ModelInfo.get(f, o);
        if (i == parts.length - 1) {
            if (expandLastList && v instanceof RealmList) out.addAll(((RealmList<?>) v).snapshot());
            else out.add(v);
        } else if (v instanceof RealmList) {
            for (Object e : ((RealmList<?>) v).snapshot()) collect(e, parts, i + 1, out, expandLastList);
        } else {
            collect(v, parts, i + 1, out, expandLastList);
        }
    }

    /** Fails early on a column name the model does not have (when the class is known). */
    private void checkPath(String path) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Non-empty 'fieldName' required.");
        if (clazz == null) return;
        Class<?> type = clazz;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            if (type == null || !RealmObject.class.isAssignableFrom(type)) return;
            Field f = ModelInfo.of(type).field(parts[i]);
            if (ModelInfo.isList(f)) {
                Type g = f.getGenericType();
                type = g instanceof ParameterizedType && ((ParameterizedType) g).getActualTypeArguments()[0] instanceof Class
                        ? (Class<?>) ((ParameterizedType) g).getActualTypeArguments()[0] : null;
            } else {
                type = f.getType();
            }
        }
    }

    static boolean same(Object a, Object b, boolean ignoreCase) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        if (ignoreCase && a instanceof String && b instanceof String) return ((String) a).equalsIgnoreCase((String) b);
        return a.equals(b);
    }

    /** Orders numbers, strings, dates and booleans; null sorts first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
