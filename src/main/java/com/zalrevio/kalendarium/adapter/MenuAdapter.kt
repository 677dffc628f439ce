/*
 * Shows a menu of rows, each with an optional title and icon, and passes each tapped row's
 * position to a lambda registered through itemClickListener. The items live in the companion
 * object, so every MenuAdapter shares one list, and each call to instance replaces it.
 * updateWeekNumberMenuTitle changes the title of the second item in place and redraws only that
 * row.
 */
package com.zalrevio.kalendarium.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.util.bindItem

class MenuAdapter private constructor() :
    RecyclerView.Adapter<MenuAdapter.ViewHolder>() {

    /**
     * Stays null until itemClickListener is called, so taps before then are ignored.
     */
    private var listener: ((Int) -> Unit)? = null

    companion object {
        /**
         * This list is shared by every instance, so creating a new adapter also changes what any
         * older instance shows.
         */
        var list: List<MenuData> = emptyList()
        fun instance(data: List<MenuData>): MenuAdapter {
            list = data
            return MenuAdapter()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater
            .from(parent.context)
            .inflate(R.layout.cost_item_menu, parent, false))
    }

    fun itemClickListener(f: (Int) -> Unit) {
        this.listener = f
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind()
    }

    inner class ViewHolder(var view: View) : RecyclerView.ViewHolder(view) {

        val itemText: TextView = itemView.findViewById(R.id.itemText)
        val itemImage: ImageView = itemView.findViewById(R.id.itemImage)

        init {
            itemView.setOnClickListener {
                // The position is read when the tap happens, so it matches the row's current place
                // in the list.
                this@MenuAdapter.listener?.invoke(adapterPosition)
            }
        }

        fun bind() {
            bindItem {
                val item = list[adapterPosition]

                item.titleResId?.let {
                    itemText.setText(it)
                }

                // Rows with no image hide the ImageView, so a recycled holder does not keep an
                // earlier row's icon.
                if (item.imageResId != null) {
                    itemImage.setImageResource(item.imageResId!!)
                    itemImage.visibility = View.VISIBLE
                } else {
                    itemImage.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Assumes the list has at least two items. The change edits the shared MenuData object, so it
     * persists for any adapter built from the same list.
     */
    fun updateWeekNumberMenuTitle(@StringRes resId: Int) {
        list[1].titleResId = resId
        notifyItemChanged(1)
    }
}
