/*
 * Shows the sensors found by SensorSearchViewModel in a list and opens the edit screen for the one
 * the user taps. onCreate sets the layout first, then wires the view model, the toolbar and the
 * list. Results flow from the view model's LiveData into SensorSearchAdapter.submitList. Taps come
 * back through the adapter's SensorClickListener into openEditScreen. The menu's loading item is
 * shown as a white indeterminate spinner.
 */
package com.sollebex.gateway.sensorsearchview

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.sollebex.gateway.BaseActivity
import com.sollebex.gateway.R
import com.sollebex.gateway.sensoreditview.SensorEditActivity

class SensorSearchActivity : BaseActivity() {
    private lateinit var viewModel: SensorSearchViewModel
    private lateinit var adapter: SensorSearchAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor_search)
        // Observation starts here, before setupRecyclerView creates the adapter. This works
        // because LiveData delivers only once the activity is started, which is after onCreate
        // returns and the adapter field is set.
        setupViewModel()
        setupToolbar()
        setupRecyclerView(savedInstanceState)
    }

    private fun setupViewModel() {
        // ViewModelProviders scopes the view model to this activity, so the same instance and its
        // collected results survive configuration changes such as rotation.
        viewModel = ViewModelProviders.of(this).get(SensorSearchViewModel::class.java)

        // Subscribe
        viewModel.results.observe(this , ::onSearchResultsChanged)
    }

    private fun setupRecyclerView(savedInstanceState: Bundle?) {
        // Setup adapter
        adapter = SensorSearchAdapter(object : SensorSearchAdapter.SensorClickListener {
            override fun onSensorClick(model: SensorSearchModel) {
                openEditScreen(model)
            }
        })

        findViewById<RecyclerView>(R.id.sensor_list).apply {
            layoutManager = LinearLayoutManager(applicationContext)
            // Inside apply, this is the RecyclerView, so the activity's adapter field has to be
            // reached through this@SensorSearchActivity before it is attached to the list.
            this@SensorSearchActivity.adapter.apply {
                findViewById<RecyclerView>(R.id.sensor_list).adapter = this
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        supportActionBar?.run { setDisplayHomeAsUpEnabled(true) }
    }

    /**
     * Passes the address and the raw value of the sensor type as extras.
     */
    private fun openEditScreen(model: SensorSearchModel) {
        startActivity(Intent(applicationContext, SensorEditActivity::class.java).apply {
            putExtra(SensorEditActivity.EXTRA_ADDRESS, model.address)
            putExtra(SensorEditActivity.EXTRA_HARDWARE, model.type.value)
        })
        // Finishing here means going back from the edit screen does not return to the search list.
        finish()
    }

    private fun onSearchResultsChanged(models: List<SensorSearchModel>?) {
        // A null list returns early and leaves the last shown results on screen.
        adapter.submitList(models ?: return)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Replaces the loading item's view with a progress bar. It tints the bar's indeterminate
        // drawable white with SRC_IN, so only the spinner's own shape is recoloured.
        menu.findItem(R.id.menu_action_loading).let {
            it.setActionView(R.layout.actionbar_indeterminate_progress)
            it.actionView.findViewById<ProgressBar>(R.id.progress_bar)
                    .indeterminateDrawable
                    .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in setupToolbar behaves like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_sensor_search, menu)
        return super.onCreateOptionsMenu(menu)
    }
}
