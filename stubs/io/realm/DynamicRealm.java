// Stand-in for Realm written for this project: io.realm.DynamicRealm, schema access for migrations.
package io.realm;

/** Gives a migration the schema of a realm; the in-memory store never needs migrating itself. */
public class DynamicRealm {
    private final RealmSchema schema;

    private DynamicRealm(RealmConfiguration configuration) {
        this.schema = new RealmSchema(RealmStore.get(configuration.name));
    }

    public static DynamicRealm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        return new DynamicRealm(configuration);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    /**
     * Does nothing here, unlike Realm, where close releases the reference-counted instance.
     */
    public void close() {
    }
}
