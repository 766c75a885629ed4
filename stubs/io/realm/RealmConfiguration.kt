// Stands in for the Realm Java SDK (io.realm) as an in-memory store: names the store a Realm
// opens.
package io.realm

class RealmConfiguration private constructor(internal val name: String) {

    class Builder {
        private var name = "default.realm"

        fun name(filename: String): Builder = apply { name = filename }

        // The in-memory store starts empty and keeps no stored schema, so there is never an older
        // schema to migrate: the version and the migration are not needed.
        fun schemaVersion(schemaVersion: Long): Builder = this

        fun migration(migration: RealmMigration): Builder = this

        // The in-memory store allows writes and queries on any thread, the UI thread included.
        fun allowWritesOnUiThread(allow: Boolean): Builder = this

        fun allowQueryOnUiThread(allow: Boolean): Builder = this

        fun build(): RealmConfiguration = RealmConfiguration(name)
    }
}
