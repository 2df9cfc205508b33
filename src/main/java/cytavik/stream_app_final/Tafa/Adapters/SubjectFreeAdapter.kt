/*
 * Lists subjects as colored cards. A tap opens TopicsActivity with the subject's id, its name, its
 * form's name and the card's color.
 */
package cytavik.stream_app_final.Tafa.Adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import android.graphics.Color
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Activities.TopicsActivity

// The free-to-watch subjects: each opens its topics
class SubjectFreeAdapter(val activity: Activity, private val subjects: List<Detail>) :
    RecyclerView.Adapter<SubjectFreeAdapter.ViewHolder>() {

    /**
     * Card colors, reused in turn down the list.
     */
    private val colors = arrayOf("#3F51B5", "#009688", "#E91E63", "#FF9800")

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val subjectname: TextView = view.findViewById(R.id.subjectname)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_subject, parent, false))

    override fun getItemCount() = subjects.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val subject = subjects[position]
        // The position picks the color in a cycle: position 5 gives 5 % 4 = 1, so "#009688". The
        // same color name is passed to the next screen below.
        val colorname = colors[position % colors.size]
        holder.subjectname.text = subject.name
        (holder.itemView as CardView).setCardBackgroundColor(Color.parseColor(colorname))
        holder.itemView.setOnClickListener {
            activity.startActivity(Intent(activity, TopicsActivity::class.java)
                .putExtra("subjectid", subject.id)
                .putExtra("subjectname", subject.name)
                .putExtra("formname", subject.form?.name)
                .putExtra("colorname", colorname))
        }
    }
}
