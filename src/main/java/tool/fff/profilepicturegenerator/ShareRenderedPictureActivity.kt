/*
 * Shows the rendered picture kept in the shared App fields, saves it once as a JPEG and then sets
 * up the buttons to share it or open it. onCreate displays the bitmap and calls trySavingFile,
 * which first asks for storage permission, with a rationale dialog when the system advises one.
 * onRequestPermissionsResult calls trySavingFile again with permissionAnswered set, so the second
 * pass goes straight to saving. Saving writes into the public Pictures directory and, if that
 * throws, inserts the image through saveWithMediaStore. The resulting Uri is kept in
 * renderedBitMapUri, and back, home and done clear both shared fields before leaving.
 */
package tool.fff.profilepicturegenerator

import android.Manifest
import android.annotation.SuppressLint
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StrictMode
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import tool.fff.profilepicturegenerator.App.renderedBitMap
import tool.fff.profilepicturegenerator.App.renderedBitMapUri

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

class ShareRenderedPictureActivity : AppCompatActivity() {
    /**
     * Clearing both shared fields means a later visit finds no bitmap and onCreate sends it
     * straight back to MainActivity.
     */
    override fun onBackPressed() {
        renderedBitMap = null
        renderedBitMapUri = null
        switchTo(this, MainActivity::class)
    }

    /**
     * Request code used both when asking for permissions and when matching the answer in
     * onRequestPermissionsResult; the two must stay equal.
     */
    val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 358

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_rendered_picture)

        // Without a rendered bitmap there is nothing to show or save; returning right after the
        // switch keeps trySavingFile and its renderedBitMap!! from running.
        if (renderedBitMap == null) {
            renderedBitMap = null
            renderedBitMapUri = null
            return switchTo(this, MainActivity::class)
        }

        findViewById<ImageView>(R.id.imageView).setImageBitmap(renderedBitMap)
        // Done clears the shared state like back does, but goes on to SupportActivity instead of
        // MainActivity.
        findViewById<Button>(R.id.button_done).setOnClickListener { _ ->
            renderedBitMap = null
            renderedBitMapUri = null
            switchTo(this, SupportActivity::class)
        }

        // Runs on every onCreate; when renderedBitMapUri is already set it skips writing and only
        // wires up the buttons.
        trySavingFile()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            renderedBitMap = null
            renderedBitMapUri = null
            switchTo(this, MainActivity::class)
        }
        // Returns true for any item, so every menu item counts as handled here.
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Retries whatever the grant result was. A denial does not ask again: the save goes on
        // without the permission and falls back to MediaStore.
        if (requestCode == MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            trySavingFile(permissionAnswered = true)
        }
    }

    @SuppressLint("InlinedApi")
    fun requestPermission() {
        // Same permission pair and request code as the direct request in trySavingFile, so both
        // paths end in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * With permissionAnswered true the permission check is skipped, so the call after the user's
     * answer always reaches the saving branch, granted or not.
     */
    fun trySavingFile(permissionAnswered: Boolean = false) {

        if (!permissionAnswered && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The dialog cannot be cancelled, so its only way out is OK, which issues the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val builder = AlertDialog.Builder(this)
                builder
                    .setTitle("Berechtigung benötigt")
                    .setMessage("Diese App benötigt deine Berechtigung, um das Bild speichern zu können.")
                    .setPositiveButton("OK") { _, _ -> requestPermission() }
                    .setCancelable(false)
                builder.show()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ),
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
            }
        } else {

            // Saves only once per rendered bitmap; a non-null Uri means an earlier call already
            // wrote it.
            if (renderedBitMapUri == null) {

                // Try saving the legacy way first and fall back to MediaStore
                val bitmap = renderedBitMap!!
                // Any exception here, such as missing permission or an I/O error, yields null and
                // hands the save over to MediaStore.
                val legacyFile: File? = try {
                    val path = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    )
                    if(!path.exists()) {
                        path.mkdirs();
                    }

                    // create the file, find an unused filename
                    var file = File(path, "FridaysForFuture-Profilbild.jpg");
                    // Suffixes start at 0: if the base name and -0 exist, the first pass tries -0,
                    // the second -1, and the loop stops at the first free name.
                    var i = 0;
                    while (file.exists()) {
                        file = File(path, "FridaysForFuture-Profilbild-${i}.jpg");
                        i++;
                    }
                    file.createNewFile()

                    // JPEG at quality 95; use closes the stream even if compress throws.
                    FileOutputStream(file).use { stream ->
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream)
                        stream.flush()
                    }
                    file
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    Log.e("FfF-profile-code", "Failed to save file legacy way: $ex")
                    null
                }
                // A legacy file becomes a file Uri; otherwise the MediaStore content Uri is used,
                // or null when that save fails too.
                val mediaUri = if (legacyFile != null) Uri.fromFile(legacyFile) else {
                    val name = "FfFProfilbild.jpeg"
                    val relativeLocation = Environment.DIRECTORY_PICTURES
                    val contentValues = ContentValues()
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    // RELATIVE_PATH is only available from Android Q; below that only the display
                    // name is set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation)
                    }
                    saveWithMediaStore(bitmap, contentValues, this.contentResolver)
                }

                Log.i("FfF-profile-code", "Saved image to ${mediaUri}")
                // A null here skips the block below, so no share or open handlers are set and a
                // later call tries to save again.
                renderedBitMapUri = mediaUri
            }

            if (renderedBitMapUri != null) {
                val saved = findViewById<TextView>(R.id.textViewSaved)
                saved.text = "Bild gespeichert; antippen, um es in der Gallerie anzuzeigen"

                val imageURI = renderedBitMapUri!!

                // Sharing a file Uri through an intent is refused under StrictMode from Android N;
                // this switches that check off by reflection, and a failure is only printed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    try {
                        val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
                        m.invoke(null)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                val whatsAppButton = findViewById<Button>(R.id.button_whatsapp)
                whatsAppButton.setEnabled(true)
                findViewById<Button>(R.id.button_whatsapp).setOnClickListener { view ->
                    val intent = Intent(Intent.ACTION_ATTACH_DATA)
                    intent.setDataAndType(imageURI, "image/"+"jpg")
                    intent.putExtra("mimeType", "image/"+"jpg")
                    startActivityForResult(Intent.createChooser(intent, "Bild benutzen als"), 200)
                }

                // Local function captures imageURI, so tapping the image and tapping the text open
                // the same saved file.
                fun openExternal(v: View) {
                    Log.i("FfF-profile-code", "Opening with other application")
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(imageURI, "image/"+"jpg")
                    intent.putExtra("mimeType", "image/"+"jpg")
                    startActivity(Intent.createChooser(intent, "Öffnen mit"))
                }

                findViewById<ImageView>(R.id.imageView).setOnClickListener(OnClickListenerAdapter(::openExternal))
                findViewById<TextView>(R.id.textViewSaved).setOnClickListener(OnClickListenerAdapter(::openExternal))

            }
        }
    }


    /**
     * Try saving the bitmap using MediaStore
     */
    private fun saveWithMediaStore(
        bitmap: Bitmap,
        contentValues: ContentValues,
        contentResolver: ContentResolver
    ): Uri? {
        // Declared outside try so catch can delete a half-written record and finally can close the
        // stream.
        var insertedUri: Uri? = null
        var stream: OutputStream? = null

        try {
            // insert and openOutputStream report failure with null; turning that into IOException
            // routes every failure through the single catch.
            insertedUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?: throw IOException("Failed to create new MediaStore record.")

            stream = contentResolver.openOutputStream(insertedUri)
                ?: throw IOException("Failed to get output stream.")
            // compress signals a failed encode by returning false rather than throwing.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, stream))
                throw IOException("Failed to save bitmap.");
            return insertedUri;
        } catch (e: Exception) {
            if (insertedUri != null) {
                // Removes the empty or partial record so no broken entry is left behind.
                contentResolver.delete(insertedUri, null, null)
            }
            e.printStackTrace()
            Log.e("FfF-profile-code", "Failed to save using MediaStore: $e")
            return null;
        } finally {
            stream?.close()
        }
    }


}
