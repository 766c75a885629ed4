/*
 * Shows the about screen: the version text, links made clickable only when the device has an app
 * for them, a button that opens the open source licenses list, and a toolbar whose up arrow acts
 * like back. onCreate sets the layout before setupToolbar and populateViews, since both look up
 * views in it.
 */
package com.sollebex.gateway.aboutview

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.util.Linkify
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import com.google.android.material.appbar.MaterialToolbar
import com.sollebex.gateway.BaseActivity
import com.sollebex.gateway.R
import com.sollebex.gateway.support.AppVersion

class AboutActivity : BaseActivity() {
    private fun populateViews() {
        val versionName = AppVersion.getAppVersion(this)
        // The version string fills the format placeholder in txt_name_and_version.
        findViewById<TextView>(R.id.versionText).text = String.format(
            getString(R.string.txt_name_and_version),
            versionName
        )
        val emailIntent = Intent(
            Intent.ACTION_SENDTO,
            Uri.fromParts("mailto", "support@examplecorp.example", null)
        )
        val websiteIntent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.examplecorp.example"))
        // link to other materials
        val linkFlags =
            (if (canResolveIntent(this, websiteIntent)) Linkify.WEB_URLS else 0) or
                    if (canResolveIntent(this, emailIntent)) Linkify.EMAIL_ADDRESSES else 0
        // Each link kind is enabled only if some activity can handle the matching intent. A
        // browser with no mail app gives WEB_URLS alone, and neither gives 0, so no links are
        // added.
        Linkify.addLinks(findViewById<TextView>(R.id.mLinksView), linkFlags)
        // setup the licenses button
        findViewById<View>(R.id.licensesButton).setOnClickListener {
            // Opens the open source licenses screen
            val intent = Intent(applicationContext, OssLicensesMenuActivity::class.java)
            intent.putExtra("title", getString(R.string.txt_about_licenses))
            startActivity(intent)
        }
    }

    /**
     * Returns true when at least one activity matches the intent in the default category.
     */
    private fun canResolveIntent(context: Context, intent: Intent): Boolean {
        return context.packageManager.queryIntentActivities(
            intent,
            PackageManager.MATCH_DEFAULT_ONLY
        ).size > 0
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        setupToolbar()
        populateViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is always reported as handled, while other items take the superclass result.
        var handled = true

        when (item.itemId) {
            android.R.id.home -> {
                // Pass home button press to the parent
                onBackPressed()
            }
            else -> handled = super.onOptionsItemSelected(item)
        }

        return handled
    }
}
