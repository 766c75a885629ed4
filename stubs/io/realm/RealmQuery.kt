// Stands in for the Realm Java SDK (io.realm) as an in-memory store: a query over the stored
// objects of one model class.
package io.realm

import java.lang.reflect.Field

class RealmQuery<E : RealmObject> internal constructor(
        private val store: RealmStore,
        private val clazz: Class<E>) {

    private val conditions = ArrayList<Pair<Field, String?>>()

    fun equalTo(fieldName: String, value: String?): RealmQuery<E> {
        conditions.add(modelFields(clazz).first { it.name == fieldName } to value)
        return this
    }

    /**
     * Live results, loaded at once.
     */
    fun findAll(): RealmResults<E> =
            RealmResults(store, evaluator(), true)

    /**
     * Live results, empty until their first load, which runs on the main looper.
     */
    fun findAllAsync(): RealmResults<E> =
            RealmResults(store, evaluator(), false)

    fun findFirst(): E? =
            evaluator()().firstOrNull()

    // The conditions as they stand now, so later equalTo calls leave earlier results alone.
    private fun evaluator(): () -> List<E> {
        val fixed = conditions.toList()
        return {
            store.objectsOf(clazz).filter { o -> fixed.all { (field, value) -> field.get(o) == value } }
        }
    }
}
