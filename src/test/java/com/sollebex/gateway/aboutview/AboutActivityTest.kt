/*
 * Robolectric test of the about screen. The screen lists a link only when some activity can handle
 * its intent, and it fills the version line from a string resource. Its licences button starts the
 * open-source licences screen, passing a title extra.
 */
package com.sollebex.gateway.aboutview

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.sollebex.gateway.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open() = Robolectric.buildActivity(AboutActivity::class.java).setup().get()

    private fun links(a: AboutActivity) = a.findViewById<TextView>(R.id.mLinksView).urls.map { it.url }

    @Test
    fun showsVersionLinksAndLicences() {
        // Nothing can open the web or mailto intents yet, so the screen shows no links.
        assertEquals(listOf<String>(), links(open()))
        for (intent in listOf(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.examplecorp.example")),
                              Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@examplecorp.example", null)))) {
            // Registers a placeholder activity for each intent, so the package manager resolves
            // both when the screen is opened again.
            shadowOf(app.packageManager).addResolveInfoForIntent(intent,
                    ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "x"; name = "X" } })
        }
        val a = open()
        assertEquals(app.getString(R.string.txt_name_and_version, "1.0.0"), a.findViewById<TextView>(R.id.versionText).text.toString())
        assertEquals(listOf("https://www.examplecorp.example", "mailto:support@examplecorp.example"), links(a))
        a.findViewById<View>(R.id.licensesButton).performClick()
        // The started intent must name the licences activity and carry the about-licences string
        // as its title extra.
        val licences = shadowOf(app).nextStartedActivity
        assertEquals(listOf(OssLicensesMenuActivity::class.java.name, app.getString(R.string.txt_about_licenses)),
                     listOf(licences.component!!.className, licences.getStringExtra("title")))
    }
}
