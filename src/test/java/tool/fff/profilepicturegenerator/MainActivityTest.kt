/*
 * Runs MainActivity under Robolectric through the whole generate flow and its side paths. The flow
 * goes from the button to the page load behind a progress dialog, then the photo picker, then a
 * PNG download that hands the picture to the share screen. Side paths are load errors, the cancel
 * confirmation, the menu and a picture that is already rendered. The activity, its controller and
 * its WebView are built lazily, so each test gets a fresh setup, and App's shared fields are reset
 * after each test. Work the app posts to the main looper only runs when a test idles it, so the
 * asserts come after idle or idleFor.
 */
package tool.fff.profilepicturegenerator

import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Asserts that [from] started [target] and is ending, as switchTo does. */
internal fun assertSwitchedTo(from: Activity, target: Class<*>) {
    // nextStartedActivity takes the intent off Robolectric's queue, so a second call in the same
    // test sees the next start, or null if there is none.
    assertEquals(target.name, shadowOf(from).nextStartedActivity.component!!.className)
    assertTrue(from.isFinishing)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs the activity through create, start and resume. Being lazy, it is built on first
     * use, so a test can fill App first (see aPictureRenderedBeforeGoesStraightToTheShareScreen).
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webView) }
    /**
     * Read anew on each use. Posted work stays queued until idle() or idleFor() advances the main
     * looper.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /** The chooser parameters that the page hands over; MainActivity reads none of them. */
    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent()
    }

    @After
    fun clear() {
        // App is a process-wide object, so a picture left here would send the next test's
        // MainActivity straight to the share screen.
        App.renderedBitMap = null
        App.renderedBitMapUri = null
    }

    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * Fails with a cast error when the latest dialog is not a ProgressDialog, which also checks
     * which dialog is showing.
     */
    private fun progressMessage() = shadowOf(dialog() as ProgressDialog).message.toString()
    private fun message(d: Dialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun click(d: Dialog, which: Int) {
        // ProgressDialog has its own getButton; every other dialog here is taken to be an
        // appcompat AlertDialog. Idling afterwards lets dismissal and any recreation run.
        val button = if (d is ProgressDialog) d.getButton(which) else (d as androidx.appcompat.app.AlertDialog).getButton(which)
        button.performClick()
        looper.idle()
    }
    private fun generate() = activity.findViewById<Button>(R.id.button_generate).performClick()
    /**
     * The one-element array holds whatever Uris the page's callback receives, since the lambda
     * cannot assign a local. The assert checks that the client accepts the chooser request.
     */
    private fun openChooser(files: Array<Array<Uri>?>) =
        assertTrue(webView.webChromeClient!!.onShowFileChooser(webView, { files[0] = it }, Params()))

    private fun assertRecreated() {
        // Recreation is queued, so the looper is idled before the controller is checked for a new
        // instance.
        looper.idle()
        assertNotSame(activity, controller.get())
    }

    @Test
    fun launchShowsToolbarMenuGenerateButtonAndWebView() {
        assertNotNull(activity.supportActionBar)
        // The toolbar menu is looked up only after idling, so items added by posted work are in
        // place.
        looper.idle()
        assertNotNull(activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.about))
        assertTrue(activity.findViewById<Button>(R.id.button_generate).isEnabled)
        assertNotNull(webView)
    }

    @Test
    fun generateTurnsThePickedPhotoIntoThePictureOnTheShareScreen() {
        generate()
        assertFalse(activity.findViewById<Button>(R.id.button_generate).isEnabled)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.allowFileAccess)
        assertEquals("Profilbildgenerator wird geladen", progressMessage())
        // Loading MARK first means lastLoadedUrl only changes if the app loads something of its
        // own within the next second, here a URL that mentions btn-generate.
        webView.loadUrl(MARK)
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("btn-generate"))

        val files = arrayOfNulls<Array<Uri>>(1)
        openChooser(files)
        // With the chooser open, MARK must still be the last load after two seconds, so the app
        // starts no further loads while the user is picking.
        webView.loadUrl(MARK)
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(MARK, shadowOf(webView).lastLoadedUrl)
        assertFalse(dialog().isShowing)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1, chooser.requestCode)
        // The started activity is a chooser, and the GET_CONTENT request for images sits inside it
        // as EXTRA_INTENT.
        val pick = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)

        val photo = Uri.parse("content://photos/1")
        // The picked Uri comes back to the page's callback as a one-element array, and the
        // progress text switches to the generating message.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertArrayEquals(arrayOf(photo), files[0])
        assertEquals("Profilbild wird generiert, dauert ca. 20 Sekunden", progressMessage())
        looper.idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("btn-download"))

        // A stale Uri is set so that the download can be seen to clear it along with storing the
        // new bitmap.
        App.renderedBitMapUri = Uri.parse("file:///old.jpg")
        shadowOf(webView).downloadListener.onDownloadStart("data:image/png;base64,$PNG", "", "", "image/png", 0)
        assertNotNull(App.renderedBitMap)
        assertNull(App.renderedBitMapUri)
        assertSwitchedTo(activity, ShareRenderedPictureActivity::class.java)
    }

    @Test
    fun aDownloadThatIsNoPngDataUrlIsIgnored() {
        generate()
        // Only a PNG data URL counts: a web URL leaves App empty and starts nothing.
        shadowOf(webView).downloadListener.onDownloadStart("https://profile-generator.example/picture.png", "", "", "image/png", 0)
        assertNull(App.renderedBitMap)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun aCancelledPickRecreatesTheActivity() {
        generate()
        openChooser(arrayOfNulls(1))
        // A cancelled pick comes back with no data Intent.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertRecreated()
    }

    @Test
    fun noConnectionShowsItsOwnDialogAndOkRecreates() {
        generate()
        // A failed host lookup gets its own titled dialog instead of the generic code message.
        webView.webViewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "")
        val error = dialog()
        assertEquals("Keine Internetverbindung", error.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        click(error, DialogInterface.BUTTON_POSITIVE)
        assertRecreated()
    }

    @Test
    fun anyOtherLoadErrorShowsItsCodeAndCancellingRecreates() {
        generate()
        webView.webViewClient.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "gone", "")
        val error = dialog()
        // The generic message joins the WebViewClient error code (ERROR_FILE_NOT_FOUND is -14)
        // with the description.
        assertEquals("Fehler -14: gone", message(error))
        error.cancel()
        assertRecreated()
    }

    @Test
    fun cancellingWhileWaitingAsksFirst() {
        generate()
        // The negative button does not abort at once. It opens a confirmation, whose neutral
        // button returns to the same progress dialog and whose positive button recreates.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Möchtest du wirklich abbrechen?", message(dialog()))
        click(dialog(), DialogInterface.BUTTON_NEUTRAL)
        assertEquals("Profilbildgenerator wird geladen", progressMessage())

        click(dialog(), DialogInterface.BUTTON_NEGATIVE)
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertRecreated()
    }

    @Test
    fun theMenuOpensTheAboutScreen() {
        shadowOf(activity).clickMenuItem(R.id.about)
        assertSwitchedTo(activity, AboutActivity::class.java)
    }

    @Test
    fun aPictureRenderedBeforeGoesStraightToTheShareScreen() {
        // Set before the lazy activity is first touched, so the picture is already there when
        // MainActivity launches.
        App.renderedBitMap = android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
        assertSwitchedTo(activity, ShareRenderedPictureActivity::class.java)
    }

    companion object {
        /** A load of the test's own, to tell whether the app loaded anything after it. */
        const val MARK = "about:blank"

        /** A 1x1 PNG, as the page delivers the picture. */
        const val PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="
    }
}
