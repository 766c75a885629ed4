// Stands in for the Realm Java SDK (io.realm) as an in-memory store: the migration a
// configuration names. The in-memory store keeps no stored schema, so it never calls migrate.
package io.realm

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}
