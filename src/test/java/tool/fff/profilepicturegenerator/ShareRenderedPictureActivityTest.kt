/*
 * Opens ShareRenderedPictureActivity with the intent that MainActivity sends when App holds a
 * bitmap, then checks what it does. The tests cover saving the picture as a JPEG in the public
 * Pictures folder and recording its file Uri in App. They also cover the storage permission flow
 * with request code 358, the numbered name used when the file name is taken, and the chooser
 * intents for using and opening the picture. Done, Back and Up must each clear App and move on.
 */
package tool.fff.profilepicturegenerator

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareRenderedPictureActivityTest {
    private val pictures by lazy { Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) }
    /**
     * The name a first save is expected to use when nothing of that name exists yet.
     */
    private val saved by lazy { File(pictures, "FridaysForFuture-Profilbild.jpg") }

    @After
    fun clear() {
        App.renderedBitMap = null
        App.renderedBitMapUri = null
    }

    /**
     * Both permissions are granted in the shadow application; without this, opening the screen
     * leads to a permission request instead of a save.
     */
    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)

    /** Renders a picture and opens the share screen as MainActivity hands on to it. */
    private fun open(): ShareRenderedPictureActivity {
        // MainActivity, seeing a bitmap in App, starts the share screen at once, and that exact
        // intent is reused to build the screen under test.
        App.renderedBitMap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return Robolectric.buildActivity(ShareRenderedPictureActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /**
     * Each chooser carries its title as EXTRA_TITLE and wraps the real intent, which must point at
     * the saved file's Uri.
     */
    private fun assertChooser(intent: Intent, title: String, action: String) {
        assertEquals(title, intent.getStringExtra(Intent.EXTRA_TITLE))
        val inner = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(action, inner.action)
        assertEquals(Uri.fromFile(saved), inner.data)
    }

    private fun assertClearedAndSwitchedTo(from: Activity, target: Class<*>) {
        assertNull(App.renderedBitMap)
        assertNull(App.renderedBitMapUri)
        assertSwitchedTo(from, target)
    }

    @Test
    fun savesThePictureAndOffersItToUseAndOpen() {
        grant()
        val share = open()
        assertNotNull(share.findViewById<ImageView>(R.id.imageView).drawable)
        // A non-zero length shows the bitmap was actually written, not just the file created.
        assertTrue(saved.length() > 0)
        assertEquals(Uri.fromFile(saved), App.renderedBitMapUri)
        assertTrue(share.findViewById<TextView>(R.id.textViewSaved).text.startsWith("Bild gespeichert"))

        val use = share.findViewById<Button>(R.id.button_whatsapp)
        assertTrue(use.isEnabled)
        use.performClick()
        // Using the picture is started for a result, while tapping the image or the saved note
        // starts a plain view chooser.
        assertChooser(shadowOf(share).nextStartedActivityForResult.intent, "Bild benutzen als", Intent.ACTION_ATTACH_DATA)
        share.findViewById<ImageView>(R.id.imageView).performClick()
        assertChooser(shadowOf(share).nextStartedActivity, "Öffnen mit", Intent.ACTION_VIEW)
        share.findViewById<TextView>(R.id.textViewSaved).performClick()
        assertChooser(shadowOf(share).nextStartedActivity, "Öffnen mit", Intent.ACTION_VIEW)
    }

    @Test
    fun withoutPermissionItAsksAndSavesOneCopyOnceGranted() {
        val share = open()
        val request = shadowOf(share).lastRequestedPermission
        assertEquals(358, request.requestCode)
        assertArrayEquals(arrayOf(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE), request.requestedPermissions)
        assertFalse(saved.exists())
        assertFalse(share.findViewById<Button>(R.id.button_whatsapp).isEnabled)

        grant()
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED)
        // The grant is delivered twice. pictures.list() holding only the base name shows the
        // second call wrote no numbered copy.
        share.onRequestPermissionsResult(358, request.requestedPermissions, granted)
        share.onRequestPermissionsResult(358, request.requestedPermissions, granted)
        assertArrayEquals(arrayOf(saved.name), pictures.list())
        assertTrue(share.findViewById<Button>(R.id.button_whatsapp).isEnabled)
    }

    @Test
    fun aDueRationaleIsExplainedBeforeAskingAndADenialSavesWithoutAskingAgain() {
        // With a rationale due for the write permission, the screen must show its explanation and
        // request nothing until its positive button is clicked.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        val share = open()
        assertNull(shadowOf(share).lastRequestedPermission)
        val rationale = ShadowDialog.getLatestDialog() as AlertDialog
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(share).lastRequestedPermission
        assertEquals(358, request.requestCode)

        val denied = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
        // After the denial, the latest dialog and the last request stay the same ones, so nothing
        // is shown or asked again, and the use button is still enabled.
        share.onRequestPermissionsResult(358, request.requestedPermissions, denied)
        assertSame(rationale, ShadowDialog.getLatestDialog())
        assertSame(request, shadowOf(share).lastRequestedPermission)
        assertTrue(share.findViewById<Button>(R.id.button_whatsapp).isEnabled)
    }

    @Test
    fun aTakenNameGivesTheFirstFreeNumberedOne() {
        grant()
        pictures.mkdirs()
        // An empty file with the base name is placed first. The save must then take the first
        // numbered name, with suffix -0, and leave the empty file at length 0.
        saved.createNewFile()
        open()
        assertTrue(File(pictures, "FridaysForFuture-Profilbild-0.jpg").length() > 0)
        assertEquals(0L, saved.length())
    }

    @Test
    fun doneClearsThePictureAndOpensSupportWhileBackAndUpLeadToMain() {
        grant()
        // Each open() puts a new bitmap into App, because the previous switch has just cleared it.
        val done = open()
        done.findViewById<Button>(R.id.button_done).performClick()
        assertClearedAndSwitchedTo(done, SupportActivity::class.java)

        val back = open()
        back.onBackPressed()
        assertClearedAndSwitchedTo(back, MainActivity::class.java)

        val up = open()
        up.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertClearedAndSwitchedTo(up, MainActivity::class.java)
    }

    @Test
    fun withoutAPictureItHandsBackToMain() {
        // Built with no intent and with App empty, so the screen has nothing to show and must hand
        // straight back to main.
        val share = Robolectric.buildActivity(ShareRenderedPictureActivity::class.java).setup().get()
        assertClearedAndSwitchedTo(share, MainActivity::class.java)
    }
}
