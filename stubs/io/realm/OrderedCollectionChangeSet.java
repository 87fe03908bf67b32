// Stand-in for Realm written for this project: io.realm.OrderedCollectionChangeSet (state only).
package io.realm;

public interface OrderedCollectionChangeSet {
    enum State { INITIAL, UPDATE, ERROR }

    State getState();
}
