// Stand-in for Realm written for this project: reflection metadata of a model class (not a Realm API).
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Persisted fields of a model class, looked up by Realm column name. */
final class ModelInfo {
    private static final Map<Class<?>, ModelInfo> CACHE = new ConcurrentHashMap<>();

    final Class<?> type;
    final String className;
    final List<Field> fields;
    final Field primaryKey;

    private ModelInfo(Class<?> type) {
        this.type = type;
        RealmClass rc = type.getAnnotation(RealmClass.class);
        String name = rc == null ? "" : (!rc.name().isEmpty() ? rc.name() : rc.value());
        this.className = name.isEmpty() ? type.getSimpleName() : name;
        List<Field> list = new ArrayList<>();
        Field pk = null;
        for (Class<?> k = type; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || f.isAnnotationPresent(Ignore.class)) continue;
                f.setAccessible(true);
                list.add(f);
                if (pk == null && f.isAnnotationPresent(PrimaryKey.class)) pk = f;
            }
        }
        this.fields = Collections.unmodifiableList(list);
        this.primaryKey = pk;
    }

    static ModelInfo of(Class<?> type) {
        ModelInfo info = CACHE.get(type);
        if (info == null) {
            info = new ModelInfo(type);
            CACHE.put(type, info);
        }
        return info;
    }

    static String columnName(Field f) {
        RealmField rf = f.getAnnotation(RealmField.class);
        if (rf != null) {
            String n = !rf.value().isEmpty() ? rf.value() : rf.name();
            if (!n.isEmpty()) return n;
        }
        return f.getName();
    }

    /** Field for a column: a matching @RealmField wins over a Java field of that name; null if none. */
    Field findField(String column) {
        for (Field f : fields) {
            RealmField rf = f.getAnnotation(RealmField.class);
            if (rf != null && (column.equals(rf.value()) || column.equals(rf.name()))) return f;
        }
        for (Field f : fields) if (f.getName().equals(column)) return f;
        return null;
    }

    Field field(String column) {
        Field f = findField(column);
        if (f == null)
            throw new IllegalArgumentException("Invalid field '" + column + "' in class " + className);
        return f;
    }

    static Object get(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    Object newInstance() {
        try {
            java.lang.reflect.Constructor<?> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        }
    }

    static boolean isLink(Field f) {
        return RealmObject.class.isAssignableFrom(f.getType());
    }

    static boolean isList(Field f) {
        return RealmList.class.isAssignableFrom(f.getType());
    }
}
