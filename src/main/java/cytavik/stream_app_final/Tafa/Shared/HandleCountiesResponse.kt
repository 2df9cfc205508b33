/*
 * Fills the county spinner from a county response, or passes a failed response's error body,
 * parsed as JSON, to the model's handleResponse with no dialog.
 */
package cytavik.stream_app_final.Tafa.Shared

import android.widget.Spinner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import cytavik.stream_app_final.Extensions.populateSpinner
import cytavik.stream_app_final.Tafa.Adapters.MyCounty

import retrofit2.Response

suspend fun handleCountiesResponse(
    model: ViewModel,
    response : Response<MyCounty>,
    spinnerCounty : Spinner,
)
{
    if ( response.isSuccessful.not() ) {
        val errorRes = JSONObject( response.errorBody()!!.charStream().readText() )
        model.handleResponse( errorRes, response.toString(), null )
    } else {
        withContext( Dispatchers.Main ) {
            val countiesList = java.util.ArrayList<String>()
            // A null body or null details list leaves countiesList empty, so the spinner is
            // populated with no entries.
            response.body()?.details?.forEach { countiesList.add( it.name ) }
            model.activity.populateSpinner( spinnerCounty, countiesList )
        }
    }
}
