/*
 * Backs the sensor list. Each SensorSearchModel becomes one row showing the type name, address and
 * RSSI label. A tap on a row is passed to the SensorClickListener given at construction.
 * submitList swaps in a whole new list and redraws every row without diffing, so callers pass the
 * full current result set each time.
 */
package com.sollebex.gateway.sensorsearchview

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollebex.gateway.R

class SensorSearchAdapter(private val listener: SensorClickListener) :
    RecyclerView.Adapter<SensorSearchAdapter.SensorViewHolder>() {
    /**
     * Starts empty, so getItemCount is 0 until the first submitList.
     */
    private var items: List<SensorSearchModel> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {
        return SensorViewHolder(
                LayoutInflater
                        .from(parent.context)
                        .inflate(R.layout.item_sensor_search, parent, false))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val viewModel = items[position]
        // Populate the view with the view model
        holder.nameView.text = viewModel.typeName
        holder.addressView.text = viewModel.address
        holder.rssiView.text = viewModel.rssiLabel
        // Handle view events
        holder.itemView.setOnClickListener { onItemClick(viewModel, it) }
    }

    private fun onItemClick(viewModel: SensorSearchModel, view: View) {
        listener.onSensorClick(viewModel)
    }

    fun submitList(viewModels: List<SensorSearchModel>) {
        items = viewModels
        notifyDataSetChanged()
    }

    /**
     * The three text views are looked up once per inflated row, so binding does not search the
     * view tree again.
     */
    class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.sensor_type)
        val addressView: TextView = itemView.findViewById(R.id.sensor_address)
        val rssiView: TextView = itemView.findViewById(R.id.sensor_rssi)

        override fun toString(): String {
            return super.toString() + " '" + addressView.text + "'"
        }
    }

    interface SensorClickListener {
        fun onSensorClick(model: SensorSearchModel)
    }
}
