// Stands in for the Realm Java SDK (io.realm) as an in-memory store: live query results. The list
// reads the latest snapshot, which is re-evaluated on the main looper after every commit;
// listeners hear of it there.
package io.realm

import java.util.Arrays
import java.util.IdentityHashMap
import java.util.concurrent.CopyOnWriteArrayList

class RealmResults<E : RealmObject> internal constructor(
        private val store: RealmStore,
        private val query: () -> List<E>,
        @Volatile private var loaded: Boolean) : AbstractList<E>() {

    @Volatile
    private var snapshot: List<E> = if (loaded) query() else emptyList()

    // Field values of each object of the snapshot, as of the last notification.
    private var recorded: IdentityHashMap<E, Array<Any?>> = fieldValues(snapshot)

    private val listeners = CopyOnWriteArrayList<(OrderedCollectionChangeSet?) -> Unit>()

    init {
        store.track(this)
        if (!loaded) {
            store.postToMainLooper { load() }
        }
    }

    override val size: Int
        get() = snapshot.size

    override fun get(index: Int): E = snapshot[index]

    // Iterates the snapshot taken when iteration starts.
    override fun iterator(): Iterator<E> = snapshot.iterator()

    fun addChangeListener(listener: RealmChangeListener<RealmResults<E>>) {
        listeners.add { listener.onChange(this) }
    }

    fun addChangeListener(listener: OrderedRealmCollectionChangeListener<RealmResults<E>>) {
        listeners.add { changeSet -> listener.onChange(this, changeSet) }
    }

    fun removeAllChangeListeners() {
        listeners.clear()
    }

    /**
     * Runs inside a transaction.
     */
    fun deleteAllFromRealm() {
        snapshot.forEach { store.delete(it) }
    }

    // First load of async results: listeners are told with no change set.
    private fun load() {
        snapshot = query()
        recorded = fieldValues(snapshot)
        loaded = true
        listeners.forEach { it(null) }
    }

    // Runs on the main looper after a commit; tells listeners only when something changed.
    internal fun refresh() {
        if (!loaded) {
            return
        }
        val old = snapshot
        val new = query()
        val values = fieldValues(new)
        val deletions = old.indices.filter { !values.containsKey(old[it]) }
        val insertions = new.indices.filter { !recorded.containsKey(new[it]) }
        val changes = new.indices.filter { i ->
            val before = recorded[new[i]]
            before != null && !Arrays.deepEquals(before, values[new[i]])
        }
        snapshot = new
        recorded = values
        if (deletions.isEmpty() && insertions.isEmpty() && changes.isEmpty()) {
            return
        }
        val changeSet = OrderedCollectionChangeSet(ranges(deletions), ranges(insertions), ranges(changes))
        listeners.forEach { it(changeSet) }
    }

    // Ascending indices, contiguous ones merged into one range.
    private fun ranges(indices: List<Int>): Array<OrderedCollectionChangeSet.Range> {
        val ranges = ArrayList<OrderedCollectionChangeSet.Range>()
        var start = 0
        var length = 0
        for (index in indices) {
            if (length > 0 && index == start + length) {
                length++
                continue
            }
            if (length > 0) {
                ranges.add(OrderedCollectionChangeSet.Range(start, length))
            }
            start = index
            length = 1
        }
        if (length > 0) {
            ranges.add(OrderedCollectionChangeSet.Range(start, length))
        }
        return ranges.toTypedArray()
    }
}
