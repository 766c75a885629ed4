package com.sollebex.gateway.support

import com.sollebex.gateway.AppLogger
import io.realm.Realm

/**
 * Runs a write transaction on the default Realm; a failure is logged under [name] instead of
 * thrown, and the transaction's writes are undone.
 */
class RealmExecutor(private val name: String) {
    fun executeTransaction(block: (Realm) -> Unit) {
        val instance = Realm.getDefaultInstance()
        try {
            instance.executeTransaction { realm -> block(realm) }
        } catch (e: Exception) {
            AppLogger.error(name, "Realm transaction failed: $e")
        } finally {
            instance.close()
        }
    }
}
