/*
 * Finishes the topics screen once its background results arrive. It awaits the form id and the
 * topic list, and if either is empty it only hides the spinner. Otherwise it binds the topic
 * RecyclerView to a TopicsAdapter and arms the subscription card, which reads amount only when
 * clicked.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.view.View

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.ybq.android.spinkit.SpinKitView

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import cytavik.stream_app_final.Extensions.makeLongToast
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Adapters.Topics
import cytavik.stream_app_final.Tafa.Adapters.TopicsAdapter

internal class TopicsActivityInitallClosure2x3(
    private val formid: Deferred<String>,
    private val context: TopicsActivity,
    private val listOfTopics: Deferred<Topics>,
    private val isSubjectSubscribed: Deferred<Boolean>,
    private val amount: AtomicReference<Double?>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Each early exit hides the spinner first, so the loading indicator does not stay up when
        // there is nothing to list.
        if (formid.await() == "") {
            context.findViewById<SpinKitView>(R.id.spin_kit).visibility =
                View.GONE
            return
        }

        if (listOfTopics.await().isEmpty()) {
            context.findViewById<SpinKitView>(R.id.spin_kit).visibility =
                View.GONE
            return
        }

        val viewPool = RecyclerView.RecycledViewPool()

        val linearLayoutManager: RecyclerView.LayoutManager =
            LinearLayoutManager(context)
        context.findViewById<RecyclerView>(R.id.topiclistRecyclerView).layoutManager = linearLayoutManager
        context.findViewById<RecyclerView>(R.id.topiclistRecyclerView).setRecycledViewPool(viewPool)
        // Keeps up to 100 off-screen row views cached alongside the fresh view pool.
        context.findViewById<RecyclerView>(R.id.topiclistRecyclerView).setItemViewCacheSize(100)

        // formid and listOfTopics are already complete here, but awaiting isSubjectSubscribed can
        // still suspend; the adapter is stored in the activity's unitsadapter field.
        context.unitsadapter  =
            TopicsAdapter(
                context,
                context.colorname,
                listOfTopics.await(),
                context,
                formid.await(),
                context.subjectid,
                context.colorname,
                isSubjectSubscribed.await()
            )

        context.findViewById<RecyclerView>(R.id.topiclistRecyclerView).adapter = context.unitsadapter

        context.findViewById<SpinKitView>(R.id.spin_kit).visibility =
            View.GONE


        context.findViewById<CardView>(R.id.subjectSubscriptionCardView).setOnClickListener{
            // A null amount counts as 0.0, and anything at or below 1.0 gets a toast: 1.0 is
            // rejected, 1.5 proceeds.
            if((amount.get() ?: 0.0) <= 1.0){
                context.makeLongToast("Amount selected is invalid or too little")
            }else{
                // Checkout starts in a new IO scope rather than the caller's scope, and amount is
                // read again at that point.
                CoroutineScope(Dispatchers.IO).launch {
                    context.showCheckOutDialog(formid.await(), context.subjectid, amount.get() ?: 0.0, context.subjectname)            }
            }
        }
    }
}
