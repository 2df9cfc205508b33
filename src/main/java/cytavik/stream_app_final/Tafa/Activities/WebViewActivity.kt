/*
 * Opens a WebView on the password reset path under MyApi.BASE_URL, which is joined by plain string
 * concatenation.
 */
package cytavik.stream_app_final.Tafa.Activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import cytavik.stream_app_final.R
import cytavik.stream_app_final.Tafa.Retrofit.Login.MyApi

// The backend's page for a forgotten password
class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        val webview = findViewById<WebView>(R.id.webview)
        // A plain WebViewClient keeps link clicks inside this WebView instead of handing them to a
        // browser app.
        webview.webViewClient = WebViewClient()
        webview.loadUrl(MyApi.BASE_URL + "password/reset/")
    }
}
