// Stand-in for Realm written for this project: io.realm.Realm, an in-memory object store per process.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One instance per thread and realm name (reference counted like the real one). The data lives in
 * memory for the life of the process and starts empty, so no migration ever runs. Change
 * listeners and async callbacks are posted to the Looper of the thread that opened the instance.
 * Write transactions are serialized by a per-realm lock; cancelTransaction rolls back.
 */
public class Realm {
    private static RealmConfiguration defaultConfiguration;
    private static final ThreadLocal<Map<String, Realm>> OPEN = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<>();
        }
    };
    private static ExecutorService asyncExecutor;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    final RealmConfiguration configuration;
    final RealmStore store;
    private final Handler handler;
    private final Map<String, Realm> openMap;
    private int refCount;
    private boolean inTransaction;
    private RealmStore.Snapshot snapshot;
    private final List<ChangeRegistration> registrations = new CopyOnWriteArrayList<>();
    private final Set<Object> asyncPending = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private final Runnable notifyListeners = new Runnable() {
        @Override
        public void run() {
            for (ChangeRegistration r : registrations)
                if (registrations.contains(r)) r.check(false);
        }
    };

    private Realm(RealmConfiguration configuration, Map<String, Realm> openMap) {
        this.configuration = configuration;
        this.store = RealmStore.get(configuration.name);
        Looper looper = Looper.myLooper();
        this.handler = looper == null ? null : new Handler(looper);
        this.openMap = openMap;
    }

    // ---- opening

    public static synchronized void init(Context context) {
        // The context is only null-checked and never kept, unlike Realm, which keeps the
        // application context to locate its files.
        if (context == null) throw new IllegalArgumentException("Non-null context required.");
        if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration c;
        synchronized (Realm.class) {
            c = defaultConfiguration;
        }
        if (c == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(c);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        Map<String, Realm> open = OPEN.get();
        Realm realm = open.get(configuration.name);
        if (realm == null) {
            realm = new Realm(configuration, open);
            open.put(configuration.name, realm);
        }
        realm.refCount++;
        return realm;
    }

    /** The instance of this store opened on the calling thread, or null. */
    static Realm openOnThisThread(RealmStore store) {
        return OPEN.get().get(store.name);
    }

    /**
     * There is no thread check here, so another thread can close this instance, while Realm throws
     * IllegalStateException when an instance is closed from a thread other than the one that
     * opened it.
     */
    public void close() {
        if (refCount <= 0) return;
        if (--refCount > 0) return;
        if (inTransaction) cancelTransaction();
        registrations.clear();
        store.listeningRealms.remove(this);
        if (openMap.get(configuration.name) == this) openMap.remove(configuration.name);
    }

    /** Nothing to do: every read already sees the latest data. */
    public void refresh() {
    }

    // ---- queries and writes

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        if (clazz == null) throw new IllegalArgumentException("Non-null class required.");
        return new RealmQuery<>(this, store, clazz, null);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        return store.manage(object, false);
    }

    public <E extends RealmObject> List<E> copyToRealm(Iterable<E> objects) {
        checkInTransaction();
        if (objects == null) return new ArrayList<>();
        List<E> out = new ArrayList<>();
        for (E e : new ArrayList<>(toList(objects))) out.add(store.manage(e, false));
        return out;
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        return store.manage(object, true);
    }

    public void insertOrUpdate(RealmObject object) {
        checkInTransaction();
        store.manage(object, true);
    }

    private static <E> List<E> toList(Iterable<E> items) {
        List<E> l = new ArrayList<>();
        for (E e : items) l.add(e);
        return l;
    }

    private void checkInTransaction() {
        if (!inTransaction)
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
    }

    // ---- transactions

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        if (inTransaction)
            throw new IllegalStateException("The Realm is already in a write transaction. Nested transactions are not allowed.");
        store.writeLock.lock();
        inTransaction = true;
        snapshot = store.snapshot();
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        snapshot = null;
        store.writeLock.unlock();
        store.notifyCommitted();
    }

    public void cancelTransaction() {
        checkInTransaction();
        store.restore(snapshot);
        inTransaction = false;
        snapshot = null;
        store.writeLock.unlock();
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
        if (inTransaction) commitTransaction();
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /**
     * Runs the transaction on a background thread with its own instance; the callbacks are posted
     * to this thread's Looper afterwards.
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        // This returns nothing, while Realm returns a RealmAsyncTask that the caller can use to
        // cancel the pending transaction.
        if (transaction == null) throw new IllegalArgumentException("Transaction should not be null");
        if (handler == null && (onSuccess != null || onError != null))
            throw new IllegalStateException("Your Realm is opened from a thread without a Looper. Async transaction with callback notification is not supported.");
        final Handler callbackHandler = handler;
        final RealmConfiguration config = configuration;
        executor().execute(new Runnable() {
            @Override
            public void run() {
                Throwable failure = null;
                Realm bg = Realm.getInstance(config);
                try {
                    bg.beginTransaction();
                    transaction.execute(bg);
                    if (bg.isInTransaction()) bg.commitTransaction();
                } catch (Throwable t) {
                    failure = t;
                    if (bg.isInTransaction()) bg.cancelTransaction();
                } finally {
                    bg.close();
                }
                final Throwable error = failure;
                if (callbackHandler == null) {
                    if (error != null) error.printStackTrace();
                    return;
                }
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            if (onSuccess != null) onSuccess.onSuccess();
                        } else if (onError != null) {
                            onError.onError(error);
                        } else {
                            throw new RuntimeException("Async transaction failed", error);
                        }
                    }
                });
            }
        });
    }

    private static synchronized ExecutorService executor() {
        if (asyncExecutor == null) {
            asyncExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "RealmAsyncTransaction");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return asyncExecutor;
    }

    // ---- change listeners (used by RealmResults, RealmList and RealmObject)

    void addRegistration(ChangeRegistration registration) {
        if (handler == null)
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        registrations.add(registration);
        store.listeningRealms.add(this);
    }

    /** A null listener removes every listener of the target. */
    void removeRegistration(Object target, Object listener) {
        for (ChangeRegistration r : registrations)
            if (r.target == target && (listener == null || r.listener == listener)) registrations.remove(r);
        if (registrations.isEmpty()) store.listeningRealms.remove(this);
    }

    /**
     * Called after a commit on any thread: re-checks this instance's listeners on its Looper. A
     * check still queued covers this commit too; one dropped with its queue (a test's looper
     * reset) does not stop later ones.
     */
    void postNotify() {
        if (handler == null || handler.hasCallbacks(notifyListeners)) return;
        handler.post(notifyListeners);
    }

    /** An async query result: listeners added before the posted load runs get a first call. */
    void markAsyncPending(final Object target) {
        if (handler == null)
            throw new IllegalStateException("Async queries need a thread with a Looper.");
        asyncPending.add(target);
        handler.post(new Runnable() {
            @Override
            public void run() {
                asyncPending.remove(target);
                for (ChangeRegistration r : registrations)
                    if (r.target == target && registrations.contains(r)) r.check(true);
            }
        });
    }

    boolean isAsyncPending(Object target) {
        return asyncPending.contains(target);
    }
}
