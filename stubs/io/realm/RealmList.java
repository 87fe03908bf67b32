// Stand-in for Realm written for this project: io.realm.RealmList, a model's to-many field.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A plain list until its owner is stored; then objects added to it are stored too, and deleted
 * objects drop out of it. Iterators walk a snapshot.
 */
public class RealmList<E> extends AbstractList<E> {
    final ArrayList<E> data = new ArrayList<>();
    RealmStore store;
    RealmObject owner;
    private boolean updateOnAdd = true;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        if (objects == null) throw new IllegalArgumentException("The objects argument cannot be null");
        data.addAll(Arrays.asList(objects));
    }

    /** Becomes the managed list of owner; stores the elements. */
    @SuppressWarnings("unchecked")
    void attach(RealmStore store, RealmObject owner, boolean update) {
        this.store = store;
        this.owner = owner;
        this.updateOnAdd = update;
        for (int i = 0; i < data.size(); i++) {
            E e = data.get(i);
            if (e instanceof RealmObject) data.set(i, (E) store.manage((RealmObject) e, update));
        }
    }

    @SuppressWarnings("unchecked")
    private E managed(E element) {
        if (element == null) throw new IllegalArgumentException("RealmList does not accept null values.");
        if (store != null && element instanceof RealmObject) {
            ModelInfo info = ModelInfo.of(element.getClass());
            return (E) store.manage((RealmObject) element, info.primaryKey != null || updateOnAdd);
        }
        return element;
    }

    synchronized List<E> snapshot() {
        return new ArrayList<>(data);
    }

    synchronized void removeIdentity(Object o) {
        for (int i = data.size() - 1; i >= 0; i--) if (data.get(i) == o) data.remove(i);
    }

    @Override
    public synchronized E get(int location) {
        return data.get(location);
    }

    @Override
    public synchronized int size() {
        return data.size();
    }

    @Override
    public synchronized E set(int location, E object) {
        return data.set(location, managed(object));
    }

    @Override
    public synchronized void add(int location, E object) {
        data.add(location, managed(object));
        modCount++;
    }

    @Override
    public synchronized E remove(int location) {
        E e = data.remove(location);
        modCount++;
        return e;
    }

    @Override
    public Iterator<E> iterator() {
        final List<E> items = snapshot();
        return new Iterator<E>() {
            int next;
            E last;

            @Override
            public boolean hasNext() {
                return next < items.size();
            }

            @Override
            public E next() {
                if (next >= items.size()) throw new NoSuchElementException();
                return last = items.get(next++);
            }

            @Override
            public void remove() {
                if (last == null) throw new IllegalStateException();
                removeIdentity(last);
                modCount++;
                last = null;
            }
        };
    }

    public E first() {
        List<E> items = snapshot();
        if (items.isEmpty()) throw new IndexOutOfBoundsException("The list is empty.");
        return items.get(0);
    }

    public RealmQuery<E> where() {
        // An unmanaged list still gets a query, with a null realm and store, while Realm throws
        // UnsupportedOperationException because where() works only on managed lists.
        return new RealmQuery<>(store == null ? null : Realm.openOnThisThread(store), store, null, this);
    }

    public boolean deleteAllFromRealm() {
        if (store == null) throw new IllegalStateException("This method is only available in managed mode.");
        List<E> items = snapshot();
        for (E e : items) {
            if (e instanceof RealmObject && ((RealmObject) e).isValid()) ((RealmObject) e).deleteFromRealm();
        }
        synchronized (this) {
            data.clear();
            modCount++;
        }
        return !items.isEmpty();
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (store == null) throw new IllegalStateException("Listeners can only be added to managed lists.");
        Realm realm = Realm.openOnThisThread(store);
        if (realm == null) throw new IllegalStateException("No open Realm on this thread for this list.");
        realm.addRegistration(new ChangeRegistration(realm, this, listener, true, false));
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmList<E>> listener) {
        if (listener == null) throw new IllegalArgumentException("Listener should not be null");
        if (store == null) return;
        Realm realm = Realm.openOnThisThread(store);
        if (realm != null) realm.removeRegistration(this, listener);
    }
}
