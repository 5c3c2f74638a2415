package tool.fff.profilepicturegenerator

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {
    /**
     * Back always leads to MainActivity, as on the support screen.
     */
    override fun onBackPressed() {
        switchTo(this, MainActivity::class)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }
}
