package com.sollebex.gateway

/**
 * Ids of the views that the about, sensor add and sensor edit screens look up.
 */
object ViewIds {
    const val versionText = R.id.versionText
    const val licensesButton = R.id.licensesButton
    const val toolbar = R.id.toolbar
    const val sensorNameEdit = R.id.sensorNameEdit
    const val sensorPeriodEdit = R.id.sensorPeriodEdit
    const val sensorNameLayout = R.id.sensorNameLayout
    const val sensorPeriodLayout = R.id.sensorPeriodLayout
    const val saveButton = R.id.saveButton
    const val searchButton = R.id.searchButton
}
