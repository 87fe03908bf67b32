// Stand-in for Realm written for this project: io.realm.RealmObjectSchema.
package io.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/** Records field changes by name; transform() visits the stored objects of this class. */
public class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    private final RealmStore store;
    private final String className;
    private final Map<String, Class<?>> fields = new LinkedHashMap<>();

    RealmObjectSchema(RealmStore store, String className) {
        this.store = store;
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (fieldName == null || fieldName.isEmpty()) throw new IllegalArgumentException("Field name can not be null or empty");
        // The attributes are ignored and a repeated name just overwrites the entry, while Realm
        // applies the attributes and throws IllegalArgumentException for a field that already
        // exists.
        fields.put(fieldName, fieldType);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        fields.remove(fieldName);
        return this;
    }

    public RealmObjectSchema renameField(String currentFieldName, String newFieldName) {
        Class<?> type = fields.remove(currentFieldName);
        fields.put(newFieldName, type);
        return this;
    }

    public RealmObjectSchema transform(Function function) {
        if (function == null) return this;
        for (RealmObject o : store.allObjects()) {
            if (o.isValid() && ModelInfo.of(o.getClass()).className.equals(className))
                function.apply(new DynamicRealmObject(store, o));
        }
        return this;
    }
}
