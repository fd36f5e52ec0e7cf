/*
 * Shows video thumbnails, one image per row_latest1 row, loaded from each map's "VideoImage"
 * value. Tapping a row opens VideoDetailActivity with that entry's "VideoLink", "VideoName",
 * "view", "download" and "videoId" values as string extras, then finishes the current activity.
 * The given list is held by reference, not copied.
 */
package com.gardaria.nepalistatus.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.nepalistatus.R
import com.gardaria.nepalistatus.activity.VideoDetailActivity
import java.util.ArrayList
import java.util.HashMap

class VideoAdapter(private val context: Context, videoData: ArrayList<HashMap<String, String>>) :
    RecyclerView.Adapter<VideoAdapter.VideoViewHolder>() {
    /**
     * Nullable, but it is assigned a non-null list here and never reassigned in this class, so the
     * !! reads below do not fail on it.
     */
    private var videos: ArrayList<HashMap<String, String>>? = videoData

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
        bindHolder(holder, position)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_latest1, parent, false)
        return VideoViewHolder(view)
    }

    fun bindHolder(holder: VideoViewHolder, position: Int) {
        Glide.with(context).load(videos!!.get(position).get("VideoImage"))
            .into(holder.image)
    }

    override fun getItemCount(): Int {
        return videos?.size!!
    }

    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView

        init {
            image = itemView.findViewById(R.id.image)
            // The holder's adapter position is read when the row is tapped, so the extras come
            // from the entry now in that row.
            itemView.setOnClickListener {
                val intent = Intent(context, VideoDetailActivity::class.java)
                intent.putExtra("VideoLink", videos!!.get(adapterPosition).get("VideoLink"))
                intent.putExtra("VideoName", videos!!.get(adapterPosition).get("VideoName"))
                intent.putExtra("view", videos!!.get(adapterPosition).get("view"))
                intent.putExtra("download", videos!!.get(adapterPosition).get("download"))
                intent.putExtra("videoId", videos!!.get(adapterPosition).get("videoId"))
                context.startActivity(intent)
                (context as Activity).finish()
            }
        }
    }

}
