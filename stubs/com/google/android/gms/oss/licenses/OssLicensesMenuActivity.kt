// Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity (play-services-oss-licenses
// is not served by any registry): a plain screen, built in code, whose title is the "title" intent
// extra and which lists the open-source libraries the app is built with.
package com.google.android.gms.oss.licenses

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class OssLicensesMenuActivity : AppCompatActivity() {

    companion object {
        private val LIBRARIES = listOf(
            "AndroidX (Apache License 2.0)",
            "Material Components for Android (Apache License 2.0)",
            "Gson (Apache License 2.0)",
            "Retrofit (Apache License 2.0)",
            "OkHttp (Apache License 2.0)",
            "Eclipse Paho MQTT client (Eclipse Public License 2.0 / Eclipse Distribution License 1.0)",
            "Firebase (Apache License 2.0)"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intent.getStringExtra("title")?.let { title = it }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, LIBRARIES)
        setContentView(list)
    }
}
