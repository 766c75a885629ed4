// Stands in for the Realm Java SDK (io.realm) as an in-memory store: names the store a Realm
// opens.
package io.realm

class RealmConfiguration private constructor(
        internal val name: String,
        // Kept with the configuration only: the in-memory store starts empty and keeps no stored
        // schema, so there is never an older schema to migrate.
        internal val schemaVersion: Long,
        internal val migration: RealmMigration?) {

    class Builder {
        private var name = "default.realm"
        private var schemaVersion = 0L
        private var migration: RealmMigration? = null

        fun name(filename: String): Builder = apply { name = filename }

        fun schemaVersion(schemaVersion: Long): Builder = apply { this.schemaVersion = schemaVersion }

        fun migration(migration: RealmMigration): Builder = apply { this.migration = migration }

        // The in-memory store allows writes and queries on any thread, the UI thread included.
        fun allowWritesOnUiThread(allow: Boolean): Builder = this

        fun allowQueryOnUiThread(allow: Boolean): Builder = this

        fun build(): RealmConfiguration = RealmConfiguration(name, schemaVersion, migration)
    }
}
