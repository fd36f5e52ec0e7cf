package com.gardaria.nepalistatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.fragment.DownloadFragment
import com.gardaria.nepalistatus.utils.StatusData

/**
 * Mixes downloaded-file rows and native ad rows in one list. A tap on a file row is passed to the
 * fragment's onItemClick.
 */
class QuotesAdapter2(
    private val context: Context,
    private val items: ArrayList<StatusData>,
    private val fragment: DownloadFragment
) : NativeAdRowAdapter() {

    /**
     * The count includes the ad-slot items, so positions index items directly.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Items whose count equals 2 mark ad slots. Every other value is a file row.
     */
    override fun isAdSlot(position: Int): Boolean {
        return items[position].count == 2
    }

    override fun createRow(parent: ViewGroup): RecyclerView.ViewHolder {
        return TitleImageHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_latest, parent, false))
    }

    override fun bindRow(holder: RecyclerView.ViewHolder, position: Int) {
        // Type 0 holders always come from createRow, so the cast holds.
        holder as TitleImageHolder
        // title holds the file name and description the full path of the file.
        holder.title.setText(items.get(position).title)
        Glide.with(context).load(items.get(position).description)
            .into(holder.image)
        holder.itemView.setOnClickListener {
            // The index passed counts ad rows too, as items holds them.
            fragment.onItemClick(position)
        }
    }
}
