// Stands in for the Realm Java SDK (io.realm) as an in-memory store: told on the main looper
// when live results first load (async, changeSet null) and with what changed after a commit.
package io.realm

fun interface OrderedRealmCollectionChangeListener<T> {
    fun onChange(collection: T, changeSet: OrderedCollectionChangeSet?)
}
