/*
 * Robolectric tests of app start-up: the splash hands over to MainActivity after its delay, Remote
 * Config falls back to its defaults when the fetch fails, and the installed crash handler opens
 * the library's error screen. Time is moved forward on the main looper in steps, which lets the
 * tests check both sides of the splash delay.
 */
package evbetra.app.speakerlouder90

import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import cat.ereza.customactivityoncrash.CustomActivityOnCrash
import cat.ereza.customactivityoncrash.activity.DefaultErrorActivity
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.activities.SplashActivity
import evbetra.app.speakerlouder90.utils.FirebaseConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        // The !! fails the test at once if the application object has not set its instance.
        val app = ApplicationGlobal.instance!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idleMain(Duration.ofMillis(2900))
        assertNull(shadowOf(splash).nextStartedActivity)

        // After 2900 + 200 = 3100 ms the 3 s delay has passed, so exactly one start is recorded.
        idleMain(Duration.ofMillis(200))
        val next: Intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // The main screen is built from the intent the splash sent, as the launcher path would do.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        idleMain()
        val screen = describeScreen(main.window.decorView)
        println("Main screen:\n" + screen.joinToString("\n") { "  $it" })
        // The Stop label must be among the visible texts of the default Basic screen.
        assertTrue(screen.any { it.contains(app.getString(R.string.stop)) })
    }

    @Test
    fun remoteConfigDefaultsFillConstantsAndStoredAppsList() {
        val prefs = ApplicationGlobal.instance!!.sharedPrefManager!!
        // Sentinel values, so the assertions below prove the defaults were written and did not
        // just happen to match.
        FirebaseConstants.BUTTON_CLICK_COUNT = -1
        FirebaseConstants.SCREEN_OPEN_COUNT = -1
        FirebaseConstants.FLOATING_WIDGET_APPS = "unset"
        // The key is absent beforehand, so its presence afterwards comes from the failed fetch's
        // listener.
        assertFalse(prefs.contain("remote_config_apps_list"))

        // The fetch fails with no server; its listener then reads the defaults on the main thread.
        idleMain()

        assertEquals(5L, FirebaseConstants.BUTTON_CLICK_COUNT)
        assertEquals(3L, FirebaseConstants.SCREEN_OPEN_COUNT)
        assertEquals("", FirebaseConstants.FLOATING_WIDGET_APPS)
        assertTrue(prefs.contain("remote_config_apps_list"))
        // The default boost cap of 100 ends up stored as the string the sliders read.
        assertEquals("100", prefs.getString("maximumBoost2"))
    }

    @Test
    fun uncaughtCrashOpensErrorScreenWithDetails() {
        val app = ApplicationGlobal.instance!!
        // The platform starts the manifest's providers (the crash screen's installer among them).
        for (provider in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(provider.name) as Class<ContentProvider>, provider.authority)
        }
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val crash = RuntimeException("boom")

        // The crash handler ends the process after opening the error screen; the test stays.
        System.setSecurityManager(object : SecurityManager() {
            // An empty check allows every other permission, so only exiting is refused.
            override fun checkPermission(perm: java.security.Permission) {}
            // Throwing here turns the handler's exit into an exception that the try below absorbs.
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // The library's handler is called directly with the crash, as the runtime would call
            // it on an uncaught throw.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        } catch (expected: SecurityException) {
        } finally {
            // Both are restored even if an assertion fails, so later tests can exit normally and
            // do not inherit the crash handler.
            System.setSecurityManager(null)
            Thread.setDefaultUncaughtExceptionHandler(null)
        }

        val error = shadowOf(app).nextStartedActivity
        assertEquals(DefaultErrorActivity::class.java.name, error.component!!.className)
        // The error intent carries the stack trace, which must contain the exception message.
        assertTrue(CustomActivityOnCrash.getStackTraceFromIntent(error)!!.contains("boom"))
        val screen = Robolectric.buildActivity(DefaultErrorActivity::class.java, error).setup().get()
        assertTrue(describeScreen(screen.window.decorView).isNotEmpty())
    }
}
