// Stand-in for Realm written for this project: io.realm.OrderedRealmCollectionChangeListener.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
