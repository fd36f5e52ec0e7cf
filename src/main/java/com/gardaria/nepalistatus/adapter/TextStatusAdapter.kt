package com.gardaria.nepalistatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.TextStatusActivity
import com.gardaria.nepalistatus.utils.Category

/**
 * Mixes text rows and native ad rows in one list. Context must be the TextStatusActivity, which
 * receives the taps.
 */
class TextStatusAdapter(
    private val context: Context,
    private val items: ArrayList<Category>
) : NativeAdRowAdapter() {

    inner class TextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.lblTitle)
    }

    /**
     * Ad-marker items are counted too.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Items whose sort order equals 2 mark ad slots. Every other value is a text row.
     */
    override fun isAdSlot(position: Int): Boolean {
        return items[position].sortOrder == 2
    }

    override fun createRow(parent: ViewGroup): RecyclerView.ViewHolder {
        return TextViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_text, parent, false))
    }

    override fun bindRow(holder: RecyclerView.ViewHolder, position: Int) {
        // Type 0 holders always come from createRow, so the cast holds.
        holder as TextViewHolder
        holder.title.setText(items.get(position).name)
        // The cast is checked only on tap. Any other context throws then, not at construction.
        holder.itemView.setOnClickListener {
            (context as TextStatusActivity).onItemClicked(position)
        }
    }
}
