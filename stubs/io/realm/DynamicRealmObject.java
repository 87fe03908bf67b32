// Stand-in for Realm written for this project: io.realm.DynamicRealmObject.
package io.realm;

import java.lang.reflect.Field;

/** A stored object seen by column names; columns the model class lacks are ignored. */
public class DynamicRealmObject {
    private final RealmStore store;
    private final RealmObject object;

    DynamicRealmObject(RealmStore store, RealmObject object) {
        this.store = store;
        this.object = object;
    }

    public DynamicRealmObject getObject(String fieldName) {
        Field f = ModelInfo.of(object.getClass()).findField(fieldName);
        // An unknown field gives null here, and setInt silently ignores one, while Realm throws
        // for a field name not in the schema.
        if (f == null) return null;
        Object v = ModelInfo.get(f, object);
        return v instanceof RealmObject ? new DynamicRealmObject(store, (RealmObject) v) : null;
    }

    public void setInt(String fieldName, int value) {
        Field f = ModelInfo.of(object.getClass()).findField(fieldName);
        if (f == null) return;
        Class<?> t = f.getType();
        Object v = (t == long.class || t == Long.class) ? (Object) (long) value
                : (t == short.class || t == Short.class) ? (Object) (short) value
                : (t == byte.class || t == Byte.class) ? (Object) (byte) value : (Object) value;
        ModelInfo.set(f, object, v);
    }

    public void deleteFromRealm() {
        if (object.isValid()) store.delete(object);
    }
}
