// Stands in for the Realm Java SDK's Kotlin extensions (io.realm.kotlin) over the in-memory store.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmObject
import io.realm.RealmQuery

inline fun <reified E : RealmObject> Realm.where(): RealmQuery<E> =
        this.where(E::class.java)
