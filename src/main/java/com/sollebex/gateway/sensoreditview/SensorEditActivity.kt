/*
 * Lets the user name a sensor and set its period; the sensor is keyed by the address passed in
 * EXTRA_ADDRESS. onCreate stores the address before setupViewModel, because loadSensor uses it as
 * the lookup key. The view model's LiveData then fills the fields through populateFields. Text
 * watchers clear a field's error once it has text. The save button validates both fields, hands
 * the trimmed values to the view model and closes the screen only when both pass.
 */
package com.sollebex.gateway.sensoreditview

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sollebex.gateway.BaseActivity
import com.sollebex.gateway.R
import com.sollebex.gateway.models.SensorDevice

class SensorEditActivity : BaseActivity() {
    private lateinit var mViewModel: SensorEditViewModel
    private var address: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor_edit)

        // When the extra is missing, this literal becomes the address used for lookup and for the
        // default name.
        address = intent.getExtras()?.getString(EXTRA_ADDRESS) ?: "DEVELOPER ERROR"
        // Bundle.getInt returns 0 for a missing key, so hardwareType is null only when the intent
        // has no extras at all.
        setupViewModel(intent.getExtras()?.getInt(EXTRA_HARDWARE))
        setupToolbar()
        setupListeners()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    private fun setupViewModel(hardwareType: Int?) {
        mViewModel = ViewModelProviders.of(this).get(SensorEditViewModel::class.java)
        // Observing with this activity defers populateFields until the screen is started, then
        // delivers the value that loadSensor sets.
        mViewModel.sensorLiveData.observe(this) { sensor -> populateFields(sensor) }
        mViewModel.loadSensor(address, hardwareType)
    }

    private fun setupToolbar() {
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupListeners() {
        val sensorNameEdit: TextInputEditText = findViewById(R.id.sensorNameEdit)
        sensorNameEdit.addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Unset error whenever text is present
                    val name: Editable? = sensorNameEdit.text
                    // Watchers only clear errors; validateInputs is the only place errors are set.
                    if (name != null && name.length > 0) {
                        val parent: TextInputLayout = findViewById(R.id.sensorNameLayout)
                        parent.setError(null)
                    }
                }
            },
        )

        val sensorPeriodEdit: TextInputEditText = findViewById(R.id.sensorPeriodEdit)
        sensorPeriodEdit.addTextChangedListener(
            object : TextWatcher {
                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Unset error whenever text is present
                    val value: Editable? = sensorPeriodEdit.text
                    if (value != null && value.length > 0) {
                        val parent: TextInputLayout = findViewById(R.id.sensorPeriodLayout)
                        parent.setError(null)
                    }
                }
            },
        )

        // Handle saving after pressing button (validate first)
        val saveBtn: Button = findViewById(R.id.saveButton)
        saveBtn.setOnClickListener { v: View? -> saveSensor() }
    }

    /**
     * Both fields are always checked and both layouts updated, so every error shows at once. The
     * period is checked first and the name last, so when both fail, focus ends on the name field.
     */
    private fun validateInputs(
        name: String,
        period: String,
    ): Boolean {
        var nameError: String?
        var periodError: String?

        if (period.length == 0) {
            periodError = getString(R.string.error_field_empty)
        } else {
            try {
                val min: Int = 1
                val max: Int = 60
                // toInt throws for non-digits or out-of-range text, which the catch below reports
                // as invalid. For example, "abc" and "0" are invalid, while "15" passes the 1 to
                // 60 range.
                val testNumber: Int = period.toInt()
                if (testNumber < min || testNumber > max) {
                    periodError = getString(R.string.error_invalid_input)
                } else {
                    periodError = null
                }
            } catch (ex: Exception) {
                periodError = getString(R.string.error_invalid_input)
            }
        }
        val periodEditLayout: TextInputLayout = findViewById(R.id.sensorPeriodLayout)
        periodEditLayout.setError(periodError)
        if (periodError != null) {
            val periodEdit: TextInputEditText = findViewById(R.id.sensorPeriodEdit)
            periodEdit.requestFocus()
        }

        if (name.length == 0) {
            nameError = getString(R.string.error_field_empty)
        } else {
            nameError = null
        }
        val nameEditLayout: TextInputLayout = findViewById(R.id.sensorNameLayout)
        nameEditLayout.setError(nameError)
        if (nameError != null) {
            val nameEdit: TextInputEditText = findViewById(R.id.sensorNameEdit)
            nameEdit.requestFocus()
        }

        // Send data further when no error is detected
        return periodError == null && nameError == null
    }

    private fun saveSensor() {
        val nameEdit: TextInputEditText = findViewById(R.id.sensorNameEdit)
        val periodEdit: TextInputEditText = findViewById(R.id.sensorPeriodEdit)
        val nameText: String = nameEdit.text.toString().trim()
        val periodText: String = periodEdit.text.toString().trim()
        if (validateInputs(nameText, periodText)) {
            // toInt cannot fail here, because validation already parsed the same trimmed text.
            mViewModel.saveSensor(nameText, periodText.toInt())
            finish()
        }
    }

    private fun populateFields(sensor: SensorDevice?) {
        // A missing sensor or one stored with an empty name is treated as new. The name is
        // prefilled with the address, the period is left untouched and the title becomes the add
        // title.
        if (sensor == null || sensor.name.isEmpty()) {
            val nameEdit: TextInputEditText = findViewById(R.id.sensorNameEdit)
            nameEdit.setText(address)

            // Replace view title with more human readable
            val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
            toolbar.title = getString(R.string.txt_sensor_add_view_title)
        } else {
            val nameEdit: TextInputEditText = findViewById(R.id.sensorNameEdit)
            nameEdit.setText(sensor.name)

            val periodEdit: TextInputEditText = findViewById(R.id.sensorPeriodEdit)
            periodEdit.setText(sensor.period)

            val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
            toolbar.title = getString(R.string.txt_sensor_edit_view_title)
        }
    }

    companion object {
        /**
         * SensorAddActivity fills both keys when it opens this screen from an NFC tag.
         */
        const val EXTRA_ADDRESS: String = "ExtraAddress"

        const val EXTRA_HARDWARE: String = "ExtraHardware"
    }
}
