// Stands in for the Realm Java SDK (io.realm) as an in-memory store: marks the field that
// createObject sets.
package io.realm.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class PrimaryKey
