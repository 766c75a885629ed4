// Stands in for the Realm Java SDK (io.realm) as an in-memory store: the objects of one
// configuration, kept in memory, with one write transaction at a time.
package io.realm

import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import java.lang.ref.WeakReference
import java.util.IdentityHashMap
import java.util.concurrent.locks.ReentrantLock

internal class RealmStore {
    private val objects = ArrayList<RealmObject>()
    private val writeLock = ReentrantLock()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val liveResults = ArrayList<WeakReference<RealmResults<*>>>()

    // The objects and their field values as the open transaction began, to undo it.
    private var undoObjects: List<RealmObject> = emptyList()
    private var undoValues = IdentityHashMap<RealmObject, Array<Any?>>()

    /**
     * A nested begin on the same thread passes the reentrant lock and overwrites the undo state;
     * Realm throws instead.
     */
    fun beginTransaction() {
        writeLock.lock()
        synchronized(objects) {
            undoObjects = objects.toList()
        }
        undoValues = fieldValues(undoObjects)
    }

    fun commitTransaction() {
        undoObjects = emptyList()
        undoValues = IdentityHashMap()
        writeLock.unlock()
        postToMainLooper { refreshLiveResults() }
    }

    fun cancelTransaction() {
        synchronized(objects) {
            objects.forEach { it.realmStore = null }
            objects.clear()
            objects.addAll(undoObjects)
        }
        undoObjects.forEach {
            it.realmStore = this
            it.writeFields(undoValues.getValue(it))
        }
        undoObjects = emptyList()
        undoValues = IdentityHashMap()
        writeLock.unlock()
    }

    /**
     * Unlike Realm, which throws on a primary key already in use, this adds a duplicate.
     */
    fun <E : RealmObject> create(clazz: Class<E>, primaryKeyValue: Any?): E {
        val keyField = modelFields(clazz).first { it.isAnnotationPresent(PrimaryKey::class.java) }
        val created = clazz.getDeclaredConstructor().newInstance()
        keyField.set(created, primaryKeyValue)
        created.realmStore = this
        synchronized(objects) {
            objects.add(created)
        }
        return created
    }

    fun delete(model: RealmObject) {
        synchronized(objects) {
            objects.removeAll { it === model }
        }
        model.realmStore = null
    }

    /**
     * The stored objects of exactly this class, in the order they were created.
     */
    fun <E : RealmObject> objectsOf(clazz: Class<E>): List<E> =
            synchronized(objects) {
                objects.filter { it.javaClass == clazz }.map { clazz.cast(it) }
            }

    fun track(results: RealmResults<*>) {
        synchronized(liveResults) {
            liveResults.add(WeakReference(results))
        }
    }

    fun postToMainLooper(action: () -> Unit) {
        mainHandler.post(action)
    }

    private fun refreshLiveResults() {
        val current = synchronized(liveResults) {
            liveResults.removeAll { it.get() == null }
            liveResults.mapNotNull { it.get() }
        }
        current.forEach { it.refresh() }
    }
}
