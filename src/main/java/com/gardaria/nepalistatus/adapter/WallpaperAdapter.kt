package com.gardaria.nepalistatus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.ImageStatusActivity
import com.gardaria.nepalistatus.utils.TextItem

/**
 * Mixes image cells and native ad rows in one grid. Context must be the ImageStatusActivity, which
 * receives the taps.
 */
class WallpaperAdapter(
    private val context: Context,
    private val items: ArrayList<TextItem>
) : NativeAdRowAdapter() {

    inner class WallpaperViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
    }

    /**
     * Ad-marker items are counted too.
     */
    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Items whose position field equals 2 mark ad slots. Every other value is an image cell.
     */
    override fun isAdSlot(position: Int): Boolean {
        return items[position].position == 2
    }

    override fun createRow(parent: ViewGroup): RecyclerView.ViewHolder {
        // row_latest1 needs an image view with id image.
        return WallpaperViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_latest1, parent, false))
    }

    override fun bindRow(holder: RecyclerView.ViewHolder, position: Int) {
        // Type 0 holders always come from createRow, so the cast holds.
        holder as WallpaperViewHolder
        // The item's text is the image URL.
        Glide.with(context).load(items.get(position).text)
            .into(holder.image)
        // The cast is checked only on tap. A context that is not ImageStatusActivity throws then.
        holder.itemView.setOnClickListener {
            (context as ImageStatusActivity).onItemClick(position)
        }
    }
}
