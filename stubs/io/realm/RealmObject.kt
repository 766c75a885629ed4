// Stands in for the Realm Java SDK (io.realm) as an in-memory store: base of the model classes.
// A managed object is the stored instance itself, so its setters write the store.
package io.realm

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap

abstract class RealmObject {
    // The store holding this object; null while unmanaged and once deleted.
    internal var realmStore: RealmStore? = null

    /**
     * Runs inside a transaction.
     */
    fun deleteFromRealm() {
        realmStore?.delete(this)
    }
}

private val fieldsByClass = ConcurrentHashMap<Class<*>, List<Field>>()

/**
 * The stored fields of a model class: those it and its superclasses below RealmObject declare.
 * Looked up once per class.
 */
internal fun modelFields(clazz: Class<*>): List<Field> = fieldsByClass.getOrPut(clazz) {
    val fields = ArrayList<Field>()
    var c: Class<*>? = clazz
    while (c != null && c != RealmObject::class.java) {
        c.declaredFields.filterTo(fields) { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
        c = c.superclass
    }
    fields.forEach { it.isAccessible = true }
    fields
}

/**
 * A copy of the object's field values; byte arrays are copied, the other model field types are
 * immutable.
 */
internal fun RealmObject.readFields(): Array<Any?> =
        modelFields(javaClass).map { field ->
            val value = field.get(this)
            if (value is ByteArray) value.copyOf() else value
        }.toTypedArray()

/**
 * The field values of each of [objects], by identity.
 */
internal fun <E : RealmObject> fieldValues(objects: List<E>): IdentityHashMap<E, Array<Any?>> =
        IdentityHashMap<E, Array<Any?>>().apply { objects.forEach { put(it, it.readFields()) } }

internal fun RealmObject.writeFields(values: Array<Any?>) =
        modelFields(javaClass).forEachIndexed { i, field -> field.set(this, values[i]) }
