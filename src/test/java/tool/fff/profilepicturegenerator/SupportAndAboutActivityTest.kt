/*
 * Checks the support screen's buttons and its fallbacks, and the way back to MainActivity from the
 * support and about screens. The donate, feedback and rating buttons must start view, mail and
 * store intents. When no app handles mail or the store, feedback must show a toast and rating must
 * open the store's web page. Back and Up on support, and Back on about, must all switch to
 * MainActivity through the shared assertSwitchedTo.
 */
package tool.fff.profilepicturegenerator

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SupportAndAboutActivityTest {
    /**
     * Built lazily on first click, so each test that uses it gets one fresh instance.
     */
    private val support by lazy { Robolectric.buildActivity(SupportActivity::class.java).setup().get() }

    /**
     * Takes the next started intent off the queue, so each click is checked against its own
     * intent.
     */
    private fun started(from: Activity) = shadowOf(from).nextStartedActivity

    private fun assertSwitchedToMain(from: Activity) = assertSwitchedTo(from, MainActivity::class.java)

    private fun click(id: Int) = support.findViewById<Button>(id).performClick()

    @Test
    fun supportButtonsOpenDonationMailAndStore() {
        click(R.id.button_donate)
        started(support).let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://fridaysforfuture.de/spenden/", it.dataString)
        }
        click(R.id.button_feedback)
        started(support).let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals(Uri.parse("mailto:support@mail.example"), it.data)
        }
        click(R.id.button_stars)
        assertEquals("market://details?id=tool.fff.profilepicturegenerator", started(support).dataString)
        click(R.id.button_done_support)
        assertSwitchedToMain(support)
    }

    @Test
    fun withoutMailOrStoreAppsFeedbackSaysSoAndRatingFallsBackToTheWebPage() {
        val app = RuntimeEnvironment.getApplication()
        // Only this web-page intent is given a resolving activity, so the store's market intent
        // has no handler.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=tool.fff.profilepicturegenerator"))
        val browser = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "browser"; name = "Browser" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(web, browser)
        // With activity checking on, starting an intent that nothing resolves fails. The feedback
        // click therefore records no start and shows the toast instead.
        shadowOf(app).checkActivities(true)
        click(R.id.button_feedback)
        assertNull(started(support))
        assertEquals("Keine E-Mail-App gefunden", ShadowToast.getTextOfLatestToast())
        click(R.id.button_stars)
        assertEquals(web.data, started(support).data)
    }

    @Test
    fun backAndUpLeaveSupportForMain() {
        support.onBackPressed()
        assertSwitchedToMain(support)
        val up = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        up.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
        assertSwitchedToMain(up)
    }

    @Test
    fun aboutShowsTheAppAndBackLeadsToMain() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The first child of the content view is the about layout's root, and its first child is
        // the title TextView.
        val screen = about.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("Profilbild-Generator", (screen.getChildAt(0) as TextView).text.toString())
        about.onBackPressed()
        assertSwitchedToMain(about)
    }
}
