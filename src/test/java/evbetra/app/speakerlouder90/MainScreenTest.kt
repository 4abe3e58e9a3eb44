/*
 * Checks MainActivity's screen: the basic/advanced mode switch and how that choice is kept, the
 * support dialog, the permission steps the settings icon goes through before it opens the app
 * list, and the premium popup. The premium popup runs against a billing client whose store offers
 * nothing. Dialogs are found through ShadowAlertDialog and answered with confirm, which fails when
 * the latest dialog's message is not the one expected, so the order of the dialogs is checked as
 * well.
 */
package evbetra.app.speakerlouder90

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import evbetra.app.speakerlouder90.activities.ExcludeAppsActivity
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.fragments.BasicFragment
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefManager.getInstance(app)

    @Before
    fun setUp() = resetProcessState()

    /**
     * single throws unless exactly one fragment is not hidden, so a second visible fragment fails
     * the test.
     */
    private fun shown(main: MainActivity) = main.supportFragmentManager.fragments.single { !it.isHidden }

    @Test
    fun modeSwitchShowsOtherScreenAndIsKeptWhenRecreatedAndForNextStart() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(shown(controller.get()) is BasicFragment)

        controller.get().findViewById<CompoundButton>(R.id.sw_mode).performClick()
        idleMain()
        assertTrue(shown(controller.get()) is AdvanceFragment)
        // The mode is saved as is_basic false.
        assertFalse(prefs.getBoolean("is_basic", true))

        controller.recreate()
        idleMain()
        // Still two fragments after recreation, so recreating adds none beside those restored.
        assertEquals(2, controller.get().supportFragmentManager.fragments.size)
        assertTrue(shown(controller.get()) is AdvanceFragment)

        val next = launchMain()
        assertTrue(shown(next) is AdvanceFragment)
        // A fresh launch reads the saved mode: the advanced screen, with the switch on.
        assertTrue(next.findViewById<CompoundButton>(R.id.sw_mode).isChecked)
    }

    @Test
    fun contactSupportOpensSupportDialog() {
        val main = launchMain()
        main.findViewById<ImageView>(R.id.iv_contact_support).performClick()
        assertEquals(app.getString(R.string.support_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun settingsAskOverlayThenAccessibilityThenOpenAppList() {
        val main = launchMain()
        val settingsIcon = main.findViewById<ImageView>(R.id.iv_settings)

        settingsIcon.performClick()
        // Without overlay permission, the icon first asks for it, and confirming starts the system
        // overlay screen for a result.
        confirm(app.getString(R.string.pm_overlay))
        val overlay = shadowOf(main).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)

        ShadowSettings.setCanDrawOverlays(true)
        // With the permission granted, the result is delivered, and the activity answers with the
        // accessibility dialog.
        shadowOf(main).receiveResult(overlay.intent, Activity.RESULT_OK, null)
        confirm(app.getString(R.string.pm_accessibility))
        assertEquals(CommonFunc.ACCESSIBILITY_PERMISSION, shadowOf(main).nextStartedActivityForResult.requestCode)

        // Lists FloatingWidgetService as an enabled accessibility service in package/class form;
        // with both permissions held, the next click opens ExcludeAppsActivity.
        Settings.Secure.putString(
            app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${app.packageName}.service.FloatingWidgetService"
        )
        settingsIcon.performClick()
        assertEquals(ExcludeAppsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun premiumPopupAsksBillingStandInWhichLeavesAppUnpaid() {
        val main = launchMain()
        main.premiumPopup()
        confirm(app.getString(R.string.premium_msg))
        idleMain()

        // The log line shows the product query was made; the store lists no product, so nothing is
        // bought and no activity starts.
        assertTrue(ShadowLog.getLogsForTag("IAPBaseActivity").any { it.msg.startsWith("productDetail : querySkuDetailsAsync") })
        assertFalse(prefs.getBoolean("premiumpass"))
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_remove_ads).visibility)
        assertEquals(null, shadowOf(main).nextStartedActivity)
    }

    private fun confirm(message: String) {
        // getLatestAlertDialog is null when no dialog was shown, and the cast then fails the test.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(message, shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
    }
}
