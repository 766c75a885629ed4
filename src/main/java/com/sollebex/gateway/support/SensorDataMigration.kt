package com.sollebex.gateway.support

import io.realm.DynamicRealm
import io.realm.RealmMigration

/**
 * Migration to schema version 1, the version GatewayApp configures: one SensorDataModel table
 * keyed by its address (@PrimaryKey). No step from an older schema is defined.
 */
class SensorDataMigration : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    }
}
