// Stands in for the Realm Java SDK (io.realm) as an in-memory store: a Realm is a handle on the
// in-memory data of one configuration; getDefaultInstance gives the default configuration's.
package io.realm

import android.content.Context

class Realm private constructor(private val store: RealmStore) {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> =
            RealmQuery(store, clazz)

    /**
     * Runs inside a transaction.
     */
    fun <E : RealmObject> createObject(clazz: Class<E>, primaryKeyValue: Any?): E =
            store.create(clazz, primaryKeyValue)

    /**
     * Runs [transaction] on the calling thread and commits it; if it throws, its writes are
     * undone and the exception is passed on. Live results hear of the commit on the main looper.
     */
    fun executeTransaction(transaction: Transaction) {
        store.beginTransaction()
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            store.cancelTransaction()
            throw e
        }
        store.commitTransaction()
    }

    /**
     * The data stays in memory for the other handles; this handle holds nothing to release.
     */
    fun close() {
    }

    companion object {
        private val stores = HashMap<String, RealmStore>()
        private lateinit var defaultConfiguration: RealmConfiguration

        /**
         * Called once as the app starts: the in-memory data begins empty here, as a new
         * process's memory does.
         */
        @JvmStatic
        fun init(context: Context) {
            synchronized(stores) {
                stores.clear()
            }
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            synchronized(stores) {
                defaultConfiguration = configuration
            }
        }

        /**
         * Configurations with the same name share one store.
         */
        @JvmStatic
        fun getDefaultInstance(): Realm =
                synchronized(stores) {
                    Realm(stores.getOrPut(defaultConfiguration.name) { RealmStore() })
                }
    }
}
