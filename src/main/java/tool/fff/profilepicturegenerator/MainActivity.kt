/*
 * Drives a remote web page inside a WebView to generate a profile picture, then hands the result
 * to a share screen. The flow starts by loading the page and clicking its generate button every
 * second until the page asks for a file. The user's chosen image is then passed back to the page,
 * and the download button is clicked every second. When the page downloads a PNG data URL, it is
 * decoded into a bitmap stored on App and the activity switches to ShareRenderedPictureActivity.
 * One Handler carries both retry loops, currentDialog tracks the visible dialog so any path can
 * dismiss it, and errors or cancellation recover by recreating the activity.
 */
package tool.fff.profilepicturegenerator

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Base64
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

	/**
	 * Holds the page's file-chooser callback between onShowFileChooser and onActivityResult; it is
	 * cleared once answered, so a later result finds null and is ignored.
	 */
	private var mUploadMessage: ValueCallback<Array<Uri>>? = null
	private val FILECHOOSER_RESULTCODE = 1
	/**
	 * Shared by both click loops, so removeCallbacksAndMessages(null) stops whichever loop is
	 * pending.
	 */
	private val handler: Handler = Handler()

	private var currentDialog: Dialog? = null

	private fun downloadListener(data: String) {
		// Only PNG data URLs are handled; any other download URL is ignored.
		if (data.startsWith("data:image/png;base64,")) {
			Log.i("FfF-profile-code", "Download ${data.subSequence(0, 40)}...")
		} else {
			return
		}

		var pictureData = data
		if (pictureData.startsWith("data:image/png;base64,")) {
			pictureData = pictureData.substring("data:image/png;base64,".length)
		}

		// With the 22-character data-URL prefix removed, the remaining Base64 payload is decoded
		// to bytes and then to a bitmap.
		val decodedString = Base64.decode(pictureData, Base64.DEFAULT)
		val dataImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
		// A non-null bitmap makes onCreate skip the generator and go straight to the share screen.
		App.renderedBitMap = dataImage
		App.renderedBitMapUri = null
		switchTo(ShareRenderedPictureActivity::class)
	}

	public override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		super.onActivityResult(requestCode, resultCode, intent)
		if (requestCode == FILECHOOSER_RESULTCODE) {
			Log.i("FfF-profile-code", "picture was chosen")
			if (null == mUploadMessage) return

			// On a successful pick the single URI is given to the page, which starts rendering,
			// and the download-click loop begins under a non-cancelable progress dialog.
			if (intent != null && resultCode == Activity.RESULT_OK && intent.data != null) {
				mUploadMessage?.onReceiveValue(arrayOf(intent.data!!))
				mUploadMessage = null

				Log.i("FfF-profile-code", "tryToClickDownloadButton starting...")
				tryToClickDownloadButton()
				showProgressDialog("Profilbild wird generiert, dauert ca. 20 Sekunden")
			} else {
				// The page's callback is left unanswered here, so recreating the activity restarts
				// the whole flow.
				recreate()
			}
		}
	}

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		if (App.renderedBitMap != null) {
			switchTo(ShareRenderedPictureActivity::class)
		} else {
			setContentView(R.layout.activity_main)

			setSupportActionBar(findViewById(R.id.toolbar))
			findViewById<Button>(R.id.button_generate).setOnClickListener {
				start()
				// Disabling the button keeps a second tap from starting another click loop on the
				// same handler.
				findViewById<Button>(R.id.button_generate).isEnabled = false
			}
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.menu_main, menu)
		return true
	}

	override fun onDestroy() {
		super.onDestroy()
		Log.i("FfF-profile-code", "onDestroy")
		// Stops any pending click loop so it does not run against this destroyed activity's
		// WebView.
		handler.removeCallbacksAndMessages(null)
		currentDialog?.dismiss()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return when (item.itemId) {
			R.id.about -> {
				switchTo(AboutActivity::class)
				true
			}
			else -> super.onOptionsItemSelected(item)
		}
	}

	@SuppressLint("AddJavascriptInterface")
	fun setErrorListener(view: WebView) {
		view.webViewClient = object : WebViewClient() {
			override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
				when (errorCode) {
					// Connection failures get a no-internet message, while other errors show their
					// code and description; both dialogs recreate the activity on OK or cancel.
					ERROR_HOST_LOOKUP, ERROR_TIMEOUT, ERROR_CONNECT -> {
						Log.e("FfF-profile-code", "Web view connection error $errorCode, $description")
						currentDialog?.dismiss()
						showErrorDialog("Keine Internetverbindung", "Zum Generieren des Profilbilds wird eine Internetverbindung benötigt.")
					}
					else -> {
						Log.e("FfF-profile-code", "Web view error $errorCode, $description")
						showErrorDialog("Profilbildgenerator konnte nicht geladen werden    ", "Fehler $errorCode: $description")
						currentDialog?.dismiss()
					}
				}
			}
		}
		view.webChromeClient = object : WebChromeClient() {
			override fun onProgressChanged(view: WebView, progress: Int) {}

			override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
				Log.i("FfF-profile-code", "onShowFileChooser")
				// The page has asked for a file, so the generate-click loop and the loading dialog
				// are no longer needed.
				handler.removeCallbacksAndMessages(null)
				currentDialog?.dismiss()
				mUploadMessage = filePathCallback

				val i = Intent(Intent.ACTION_GET_CONTENT)
				i.addCategory(Intent.CATEGORY_OPENABLE)
				i.type = "image/*"
				// The result arrives in onActivityResult under FILECHOOSER_RESULTCODE.
				startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE)
				return true
			}
		}
	}

	private fun showErrorDialog(title: String, message: String) {
		val builder = AlertDialog.Builder(this)
		builder.setTitle(title)
		builder.setMessage(message)
		builder.setPositiveButton("OK") { _, _ -> recreate() }
		builder.setOnCancelListener { recreate() }
		builder.show()
	}

	private fun showProgressDialog(message: String) {
		val progress = ProgressDialog(this)
		progress.setTitle("Lädt...")
		progress.setMessage(message)
		// The only way out is the cancel button, which swaps in a confirmation dialog.
		progress.setCancelable(false)
		progress.setButton(DialogInterface.BUTTON_NEGATIVE, "Abbrechen") { _, _ ->
			currentDialog = AlertDialog.Builder(this).apply {
				setMessage("Möchtest du wirklich abbrechen?")
				setPositiveButton("Ja, abbrechen") { _, _ -> recreate() }
				// Declining or dismissing the confirmation opens a fresh progress dialog with the
				// same message.
				setNeutralButton("Nein, weiter") { _, _ -> showProgressDialog(message) }
				setOnCancelListener { showProgressDialog(message) }
			}.show()
		}
		progress.show()
		currentDialog = progress
	}

	@SuppressLint("SetJavaScriptEnabled")
	fun start() {
		findViewById<WebView>(R.id.webView).apply {
			setErrorListener(this)
			// JavaScript must be enabled for the javascript: URLs that both click loops inject.
			settings.javaScriptEnabled = true
			settings.allowFileAccess = true
			loadUrl("https://profile-generator.example/generator/")
			showProgressDialog("Profilbildgenerator wird geladen")

			setDownloadListener(DownloadListenerAdapter { url, _, _, _, _ ->
				downloadListener(url)
			})

			// The first attempts may run before the page has loaded, and the one-second retry
			// keeps trying until the chooser opens.
			tryToClickChooserButton()
		}
	}

	// Clicks the page's download button and retries every second until the handler's callbacks are cleared.
	private fun tryToClickDownloadButton() {
		Log.i("FfF-profile-code", "Trying to click download button")
		// Dispatches a synthetic click on the first element with class btn-download.
		findViewById<WebView>(R.id.webView).loadUrl("""javascript:(function(){
					        l=document.getElementsByClassName('btn-download')[0];
							e=document.createEvent('HTMLEvents');
							e.initEvent('click',true,true);
							l.dispatchEvent(e);
						})()""")
		// Reschedules itself every 1000 ms, so the loop runs until the handler is cleared.
		handler.postDelayed(RunnableAdapter {
			tryToClickDownloadButton()
		}, 1000)
	}

	// Clicks the page's generate button and retries every second until the file chooser opens.
	private fun tryToClickChooserButton() {
		Log.i("FfF-profile-code", "Trying to click button")
		// Dispatches a synthetic click on the first btn-generate element, which makes the page
		// request a file.
		findViewById<WebView>(R.id.webView).loadUrl("""javascript:(function(){
					        l=document.getElementsByClassName('btn-generate')[0];
							e=document.createEvent('HTMLEvents');
							e.initEvent('click',true,true);
							l.dispatchEvent(e);
						})()""")
		handler.postDelayed(RunnableAdapter {
			tryToClickChooserButton()
		}, 1000)
	}
}
