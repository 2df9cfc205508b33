/*
 * Lists trending videos by label. Tapping a row hands its videoid and label to the activity's
 * playVideos.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cytavik.stream_app_final.Extensions.playVideos
import cytavik.stream_app_final.R

class TrendingVideoAdapter(val activity: Activity, private val videos: List<TrendingVideoDetail>) :
    RecyclerView.Adapter<TrendingVideoAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val videolabel: TextView = view.findViewById(R.id.videolabel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_video, parent, false))

    override fun getItemCount() = videos.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val video = videos[position]
        holder.videolabel.text = video.label
        // The listener captures this row's video, so a recycled holder gets a fresh listener on
        // each bind.
        holder.itemView.setOnClickListener { activity.playVideos(video.videoid, video.label) }
    }
}
