package com.gardaria.nepalistatus.adapter

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.gardaria.nepalistatus.R
import java.util.ArrayList
import java.util.HashMap

class AdsAdapter(private val ctx: Context, vData: ArrayList<HashMap<String, String>>) :
    RecyclerView.Adapter<AdsAdapter.AdViewHolder>() {
    var ads = ArrayList<HashMap<String, String>>()

    init {
        ads = vData
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdViewHolder {
        return createHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: AdViewHolder, position: Int) {
        bindHolder(holder, position)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): AdViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.row_ads, parent, false)
        return AdViewHolder(view)
    }

    fun bindHolder(holder: AdViewHolder, position: Int) {
        // The icon and the name come from the same map at this position; a missing key yields
        // null, which leaves the name's text empty.
        Glide.with(ctx).load(ads.get(position).get("icon")).into(holder.image)
        holder.name.text = ads.get(position).get("name")
    }

    override fun getItemCount(): Int {
        return ads.size
    }

    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView
        val name: TextView

        init {
            image = itemView.findViewById(R.id.image)
            name = itemView.findViewById(R.id.lblName)
            itemView.setOnClickListener {
                ctx.startActivity(
                    Intent(
                        "android.intent.action.VIEW",
                        Uri.parse(
                            "market://details?id=" + ads.get(adapterPosition)
                                .get("store_link")
                        )
                    )
                )
            }
        }
    }

}
