// Stands in for the Realm Java SDK (io.realm) as an in-memory store: told on the main looper
// when live results first load (async) and whenever they change.
package io.realm

fun interface RealmChangeListener<T> {
    fun onChange(t: T)
}
