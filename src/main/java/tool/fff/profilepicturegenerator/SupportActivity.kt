/*
 * Thank-you screen reached after sharing, with buttons that open a donation web page, a mail
 * composer for feedback or the app's store listing, plus a done button. Done, back and the home
 * button all return to MainActivity. Each link is handed to whichever installed app handles its
 * intent.
 */
package tool.fff.profilepicturegenerator

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class SupportActivity : AppCompatActivity() {
    override fun onBackPressed() {
        switchTo(this, MainActivity::class)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)

        findViewById<Button>(R.id.button_donate).setOnClickListener { _ ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setData(Uri.parse("https://fridaysforfuture.de/spenden/"))
            startActivity(intent)
        }

        findViewById<Button>(R.id.button_done_support).setOnClickListener { _ ->
            switchTo(this, MainActivity::class)
        }

        findViewById<Button>(R.id.button_feedback).setOnClickListener { _ ->
            val emailIntent = Intent(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:support@mail.example"))
            try {
                startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "Keine E-Mail-App gefunden", Toast.LENGTH_LONG).show()
            }
        }

        findViewById<Button>(R.id.button_stars).setOnClickListener {
            try {
                // The market scheme is handled by an installed store app; the flags open it as its
                // own task, outside this app's back stack.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$packageName")
                    )
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                        )
                )
            } catch (e: ActivityNotFoundException) {
                // Without an app for the market scheme, the same listing opens as a web page in
                // the browser.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        }
    }

    /**
     * Returns true for any item; only home triggers navigation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            switchTo(this, MainActivity::class)
        }
        return true
    }
}
