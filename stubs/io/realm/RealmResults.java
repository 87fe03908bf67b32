// Stand-in for Realm written for this project: io.realm.RealmResults, live results of a query.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Re-runs its query on every read, so it always reflects the store. Iterators walk a snapshot
 * taken when they are created.
 */
public class RealmResults<E> extends AbstractList<E> {
    final Realm realm;
    private final RealmQuery<E>.Frozen query;

    RealmResults(Realm realm, RealmQuery<E>.Frozen query) {
        this.realm = realm;
        this.query = query;
    }

    List<E> evaluate() {
        return query.evaluate();
    }

    @Override
    public E get(int location) {
        // Every get and size call runs the whole query again, unlike Realm, which reads already
        // computed results; an index loop costs one full evaluation per step.
        return evaluate().get(location);
    }

    @Override
    public int size() {
        return evaluate().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(evaluate()).iterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return Collections.unmodifiableList(evaluate()).listIterator(index);
    }

    public boolean isValid() {
        // Always true in this stub, while Realm returns false once its Realm is closed.
        return true;
    }

    public E first() {
        List<E> all = evaluate();
        if (all.isEmpty()) throw new IndexOutOfBoundsException("No results were found.");
        return all.get(0);
    }

    public boolean deleteAllFromRealm() {
        List<E> all = evaluate();
        for (E e : all) {
            RealmObject o = (RealmObject) e;
            if (o.isValid()) o.deleteFromRealm();
        }
        return !all.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        register(listener, false);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        register(listener, true);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (realm != null) realm.removeRegistration(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (realm != null) realm.removeRegistration(this, listener);
    }

    public void removeAllChangeListeners() {
        if (realm != null) realm.removeRegistration(this, null);
    }

    private void register(Object listener, boolean ordered) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (realm == null) throw new IllegalStateException("These results do not belong to a Realm.");
        realm.addRegistration(new ChangeRegistration(realm, this, listener, ordered, realm.isAsyncPending(this)));
    }
}
