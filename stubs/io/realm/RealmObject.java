// Stand-in for Realm written for this project: io.realm.RealmObject, base class of the models.
package io.realm;

/**
 * Base class of stored models. A managed object is the stored instance itself; it stays valid
 * until deleted.
 */
public abstract class RealmObject {
    transient RealmStore realm$store;
    transient boolean realm$valid;
    /** Set on the placeholder findFirstAsync returns when nothing matched. */
    transient Realm realm$placeholderOf;

    public final boolean isValid() {
        return realm$store == null ? realm$placeholderOf == null : realm$valid;
    }

    public final boolean isManaged() {
        return realm$store != null || realm$placeholderOf != null;
    }

    public final boolean isLoaded() {
        return realm$placeholderOf == null || !realm$placeholderOf.isAsyncPending(this);
    }

    public final void deleteFromRealm() {
        if (realm$store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        realm$store.delete(this);
    }

    public final <E extends RealmObject> void addChangeListener(RealmChangeListener<E> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        Realm realm = listenerRealm();
        realm.addRegistration(new ChangeRegistration(realm, this, listener, false, realm.isAsyncPending(this)));
    }

    public final <E extends RealmObject> void removeChangeListener(RealmChangeListener<E> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (realm$placeholderOf != null) {
            realm$placeholderOf.removeRegistration(this, listener);
            return;
        }
        if (realm$store == null) throw new IllegalArgumentException("Cannot remove listener from unmanaged RealmObject.");
        Realm realm = Realm.openOnThisThread(realm$store);
        if (realm != null) realm.removeRegistration(this, listener);
    }

    private Realm listenerRealm() {
        if (realm$placeholderOf != null) return realm$placeholderOf;
        if (realm$store == null) throw new IllegalArgumentException("Cannot add listener to unmanaged RealmObject.");
        Realm realm = Realm.openOnThisThread(realm$store);
        if (realm == null) throw new IllegalStateException("No open Realm on this thread for this object.");
        return realm;
    }
}
