/*
 * WebView hooks. AssetLoaderClient hands only each request's URL to a WebViewAssetLoader and
 * returns its answer. ChromeClient parks the page's result callback on the activity and starts the
 * activity's picker with the intent the chooser parameters build.
 */
package web

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.ralralor.authenticator.MainActivity

/** Answers every request from the app's assets; anything else gets no response. */
class AssetLoaderClient(private val assetLoader: WebViewAssetLoader) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)
}

/** Serves the page's `<input type=file>` through the activity's file picker. */
class ChromeClient(private val activity: MainActivity) : WebChromeClient() {
    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Kept on the activity so the picker's result can reach the page later.
        activity.filePathCallback = filePathCallback
        activity.filePickerLauncher.launch(fileChooserParams.createIntent())
        // true tells the WebView that the chooser is handled and that the callback will be called.
        return true
    }
}
