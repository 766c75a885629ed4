/*
 * Initializes Firebase with the Android ID as the Crashlytics user, then sets the default Realm
 * database at schema version 1 with its migration, allowing queries and writes on the UI thread.
 */
package com.sollebex.gateway

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.sollebex.gateway.support.AndroidIdProvider
import com.sollebex.gateway.support.SensorDataMigration
import io.realm.Realm
import io.realm.RealmConfiguration

class GatewayApp : android.app.Application() {
    override fun onCreate() {
        super.onCreate()

        // Firebase setup
        FirebaseApp.initializeApp(this)
        FirebaseCrashlytics.getInstance().setUserId(AndroidIdProvider.getAndroidId(this))

        // Realm setup
        Realm.init(this)
        // Changing a Realm model's fields requires raising schemaVersion, and the migration then
        // upgrades older database files.
        Realm.setDefaultConfiguration(
            RealmConfiguration.Builder()
                .name("default.realm")
                .schemaVersion(1)
                .migration(SensorDataMigration())
                .allowWritesOnUiThread(true)
                .allowQueryOnUiThread(true)
                .build()
        )
    }
}
