/*
 * Displays sensor rows and supports a contextual delete mode. A tap opens the item through
 * SensorListener unless action mode is active; a long press starts action mode on the hosting
 * AppCompatActivity and toggles that row's selection. Selection is kept as adapter positions in
 * selectedPositions and mirrored by each holder's highlight. Choosing delete removes those rows
 * and reports each one to the listener, and ending action mode clears the selection and rebinds
 * every row.
 */
package com.sollebex.gateway.mainview

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.sollebex.gateway.R

class SensorAdapter(private val listener: SensorListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A mutable copy of its own, so rows can be removed locally without touching the list given to
     * submitItems.
     */
    private var items: MutableList<SensorViewModel> = mutableListOf()
    /**
     * Stores indices into items as they were when selected, not the items themselves.
     */
    private val selectedPositions = mutableListOf<Int>()
    /**
     * Non-null exactly while the contextual bar is shown; it decides whether a tap opens a row or
     * toggles its selection.
     */
    private var actionMode: ActionMode? = null

    init {
        // Stable ids come from getItemId, which here is the position itself.
        setHasStableIds(true)
    }

    interface SensorListener {

        fun onOpen(item: SensorViewModel)

        fun onDelete(item: SensorViewModel)
    }

    /**
     * Replaces the whole list and rebinds every row; no diffing is done.
     */
    fun submitItems(items: List<SensorViewModel>) {
        this.items = items.toMutableList()
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_sensor, parent, false)
        return SensorViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val viewHolder = holder as SensorViewHolder
        viewHolder.nameView.text = item.name
        viewHolder.updateTimeView.text = item.updateTimeText
        viewHolder.temperatureView.text = item.temperatureText
        viewHolder.batteryView.text = item.batteryText
        viewHolder.signalView.text = item.signalText
        // Holders are recycled, so the highlight must be set from selectedPositions on every bind
        // or a reused view could keep another row's highlight.
        viewHolder.setHighlighted(selectedPositions.contains(position))

        // The listeners are recreated on every bind and capture this item and position, so a click
        // acts on the row as it was when last bound.
        viewHolder.itemView.setOnClickListener { view ->
            if (actionMode == null) {
                listener.onOpen(item)
            } else {
                toggleSelection(viewHolder, position)
            }
        }

        viewHolder.itemView.setOnLongClickListener { view ->
            if (actionMode == null) {
                // The view's context must be an AppCompatActivity or the cast throws; the first
                // long press both starts the mode and selects the row, later ones only toggle, and
                // returning true keeps the press from also firing a click.
                actionMode =
                    (view.context as AppCompatActivity).startSupportActionMode(
                        actionModeCallback
                    )
            }

            toggleSelection(viewHolder, position)
            true
        }
    }

    private fun toggleSelection(viewHolder: SensorViewHolder, position: Int) {
        // Example: with selections [1, 3], toggling 3 leaves [1] and clears that row's highlight.
        if (selectedPositions.contains(position)) {
            selectedPositions.remove(position)
            viewHolder.unhighlight()
        } else {
            selectedPositions.add(position)
            viewHolder.highlight()
        }
    }

    private fun removeSelectedItems() {
        // Remove from the highest position down so the lower indices stay valid.
        selectedPositions.sort()
        // Example: selections [3, 1] sort to [1, 3] and are removed as 3 then 1; removing 1 first
        // would shift the row at 3 down to index 2.
        for (position in selectedPositions.reversed()) {
            val item = items[position]
            items.removeAt(position)
            // Each removed item is reported after it leaves the local list.
            listener.onDelete(item)
            notifyItemRemoved(position)
        }
    }

    private val actionModeCallback =
        object : ActionMode.Callback {

            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                mode?.setTitle(R.string.txt_title_action_remove)
                mode?.menuInflater?.inflate(R.menu.actions_main, menu)
                return true
            }

            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
                // Returning false tells the framework the menu needed no update.
                return false
            }

            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean {
                return when (item?.itemId) {
                    R.id.menu_delete -> {
                        removeSelectedItems()
                        // Finishing the mode triggers onDestroyActionMode, which clears the
                        // selection.
                        mode?.finish()
                        return true
                    }
                    else -> false
                }
            }

            // Runs both after a delete and when the user dismisses the bar; the full rebind
            // removes every highlight.
            override fun onDestroyActionMode(mode: ActionMode?) {
                actionMode = null
                selectedPositions.clear()
                notifyDataSetChanged()
            }
        }

    /**
     * Caches the row's views and its original background so unhighlight can restore it exactly.
     */
    inner class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val container: ConstraintLayout
        /**
         * Tracks the current look, so highlight and unhighlight do nothing when the row is already
         * in that state.
         */
        private var highlighted = false
        private val defaultBackground: Drawable?
        val nameView: TextView
        val updateTimeView: TextView
        val temperatureView: TextView
        val batteryView: TextView
        val signalView: TextView

        fun highlight() {
            if (!highlighted) {
                highlighted = true
                container.setBackgroundResource(R.color.brand_orange)
            }
        }

        fun unhighlight() {
            if (highlighted) {
                highlighted = false
                container.background = defaultBackground
            }
        }

        fun setHighlighted(value: Boolean) {
            if (value) {
                highlight()
            } else {
                unhighlight()
            }
        }

        init {
            container = itemView.findViewById(R.id.layout_container)
            nameView = itemView.findViewById(R.id.text_name)
            updateTimeView = itemView.findViewById(R.id.text_update_time)
            temperatureView = itemView.findViewById(R.id.text_temperature)
            batteryView = itemView.findViewById(R.id.text_battery)
            signalView = itemView.findViewById(R.id.text_signal)
            // Read before any highlight is applied, so it holds the layout's own background.
            defaultBackground = container.background
        }
    }
}
