package com.gardaria.nepalistatus.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.SearchVideoActivity
import com.gardaria.nepalistatus.utils.MediaItem

/**
 * Mixes search result rows and native ad rows in one list. A tap on a video row is passed to the
 * activity's onVideoSelected.
 */
class VideosAdapter(
    private val activity: SearchVideoActivity,
    private val videos: ArrayList<MediaItem>
) : NativeAdRowAdapter() {

    /**
     * Ad-marker items are counted too.
     */
    override fun getItemCount(): Int {
        return videos.size
    }

    /**
     * Items whose count equals 2 mark ad slots. Every other value is a video row.
     */
    override fun isAdSlot(position: Int): Boolean {
        return videos[position].count == 2
    }

    override fun createRow(parent: ViewGroup): RecyclerView.ViewHolder {
        return TitleImageHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_latest, parent, false))
    }

    override fun bindRow(holder: RecyclerView.ViewHolder, position: Int) {
        // Type 0 holders always come from createRow, so the cast holds.
        holder as TitleImageHolder
        // url holds the display name, as in the other video lists.
        holder.title.setText(videos.get(position).url)
        // Tying the load to the activity lets Glide stop it with the activity's lifecycle.
        Glide.with(activity).load(videos.get(position).thumbnail)
            .into(holder.image)
        holder.itemView.setOnClickListener {
            // The position includes ad rows, matching indexes into videos.
            activity.onVideoSelected(position)
        }
    }
}
