package tool.fff.profilepicturegenerator

import android.webkit.DownloadListener

/** Helper class to provide a function, not only a class name to [android.webkit.WebView.setDownloadListener] */
class DownloadListenerAdapter(
    private val function: (String, String, String, String, Long) -> Unit
) :
    DownloadListener {
    /**
     * Arguments are passed through unchanged and in the same order as WebView delivers them.
     */
    override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        function(url, userAgent, contentDisposition, mimetype, contentLength)
    }
}
