package evbetra.app.speakerlouder90

import android.content.Intent
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SplashActivity
import evbetra.app.speakerlouder90.utils.FirebaseConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() = resetProcessState()

    /** The launcher start: application, splash, and after 3 s the main screen. */
    @Test
    fun launcherOpensMainScreenAfterSplash() {
        val app = ApplicationGlobal.instance!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleMain(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)

        idleMain(Duration.ofMillis(200))
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idleMain()
        val screen = describeScreen(main.window.decorView)
        println("Main screen:\n" + screen.joinToString("\n") { "  $it" })
        assertNotNull(app.sharedPrefManager)
        assertTrue(screen.any { it.contains(app.getString(R.string.stop)) })
    }
}
