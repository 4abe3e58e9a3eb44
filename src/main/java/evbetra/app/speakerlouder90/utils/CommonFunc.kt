/*
 * Shared helpers that do four jobs: count button clicks and screen opens toward showing an
 * interstitial ad, decide whether an app package is enabled from a user-edited list or a remote
 * JSON list, build alert and progress dialogs, and check or request overlay, accessibility and
 * notification-listener access. The ad counters live in Constants, and each call reads and
 * replaces them, so the count carries over from call to call. Permission requests go through
 * alert, and the settings screen reports back to the calling Activity under
 * SCREEN_OVERLAY_PERMISSION or ACCESSIBILITY_PERMISSION.
 */
package evbetra.app.speakerlouder90.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.ApplicationGlobal
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.service.FloatingWidgetService
import org.json.JSONObject

object CommonFunc {

    /**
     * These are the request codes passed to startActivityForResult in askAccessibilityPermissions,
     * so the Activity's result handler can tell which settings screen returned.
     */
    const val SCREEN_OVERLAY_PERMISSION = 102
    const val ACCESSIBILITY_PERMISSION = 103

    var isAppStart: Boolean = false;
    var appStartVolLevel: Boolean = false;

    /**
     * Adds one to the count and, once it reaches targetClick, shows an interstitial and resets to
     * 0; otherwise it tells the callback that no ad was shown. Example: with a target of 3, an
     * input of 2 becomes 3, so an ad is shown and 0 is returned; an input of 0 returns 1 and calls
     * onAdComplete(false). A target of 0 or less shows an ad on every call. The caller must store
     * the returned value.
     */
    private fun interstitialClickCount(
        context: Activity,
        currentClick: Int,
        targetClick: Int,
        interstitialCallback: AdMobManager.InterstitialCallback? = null
    ): Int  {
        var mCurrentClick = currentClick
        mCurrentClick ++;
        log("buttonClickCountCal : targetClick = $targetClick : currentClick = $mCurrentClick")
        if (mCurrentClick >= targetClick) {
            if (interstitialCallback == null) {
                // If ApplicationGlobal.instance or its adMobManager is null, no ad is shown and no
                // callback fires, but the count is still reset.
                ApplicationGlobal.instance?.adMobManager?.showInterstitial(context)
            } else {
                ApplicationGlobal.instance?.adMobManager?.showInterstitial(
                    context,
                    interstitialCallback
                )
            }
            mCurrentClick = 0
        } else {
            interstitialCallback?.onAdComplete(false)
        }
        return mCurrentClick;
    }

    fun showInterstitialButtonClick(context: Activity, interstitialCallback: AdMobManager.InterstitialCallback? = null) {
        // The threshold is converted with toInt on every call, and the result overwrites the
        // shared button counter.
        Constants.CURRENT_BUTTON_CLICK_COUNT = interstitialClickCount(context, Constants.CURRENT_BUTTON_CLICK_COUNT, FirebaseConstants.BUTTON_CLICK_COUNT.toInt(), interstitialCallback)
    }

    fun showInterstitialScreenOpen(context: Activity, interstitialCallback: AdMobManager.InterstitialCallback? = null) {
        // Screen opens keep their own counter and threshold, so they advance separately from
        // button clicks.
        Constants.CURRENT_SCREEN_OPEN_COUNT = interstitialClickCount(context, Constants.CURRENT_SCREEN_OPEN_COUNT, FirebaseConstants.SCREEN_OPEN_COUNT.toInt(), interstitialCallback)
    }

    // A user-edited entry wins over the remote list
    fun getState(mPackageName: String, sharedPrefList: ArrayList<InstalledApps>, firebaseList: String): Boolean {
        // Only entries marked isUserEdited decide the result, and the first match wins. An
        // unedited entry for the same package is skipped, so the remote list decides.
        for (apps in sharedPrefList) {
            if (apps.packageName == mPackageName && apps.isUserEdited) return apps.state
        }
        return getStateFirebase(mPackageName, firebaseList)
    }

    /**
     * Expects {"list":[{"package_name":…,"enable_state":…}]}. An empty string, a missing "list" or
     * no matching entry gives false. Malformed JSON or an entry without either key throws
     * JSONException, which is not caught here.
     */
    private fun getStateFirebase(mPackageName: String, firebaseList: String): Boolean {
        if (firebaseList.isNotEmpty()) {
            val obj = JSONObject(firebaseList)
            if (obj.has("list")) {
                val mArray = obj.getJSONArray("list")
                for (i in 0 until mArray.length()) {
                    val entry = mArray.getJSONObject(i)
                    if (entry.getString("package_name") == mPackageName) return entry.getBoolean("enable_state")
                }
            }
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    fun addToExcludeList(mSharedPrefManager: SharedPrefManager, mPackageName: String) {
        // The safe cast turns a missing or wrongly typed stored value into null, which the next
        // lines replace with an empty list.
        var mExcludeList : ArrayList<InstalledApps>? = mSharedPrefManager.getListObject(
            "exclude_list",
            InstalledApps::class.java
        ) as? ArrayList<InstalledApps>
        if (mExcludeList == null) {
            mExcludeList = ArrayList()
        }

        var isFound = false

        // The loop does not stop at the first match, so every duplicate entry for the package is
        // disabled and marked as user-edited.
        for (data in mExcludeList) {
            if (data.packageName == mPackageName) {
                data.state = false
                data.isUserEdited = true
                isFound = true
            }
        }

        if (!isFound) {
            // The new entry is disabled and user-edited, so getState returns false for this
            // package without checking the remote list.
            mExcludeList.add(InstalledApps("", mPackageName, false, true))
        }

        // The whole list is written back and replaces the stored value.
        mSharedPrefManager.putListObject("exclude_list", mExcludeList as ArrayList<Any>)
    }

    /**
     * The dialog is returned unshown, so the caller must show and dismiss it. Because it is not
     * cancelable, the back key will not close it.
     */
    fun getProgressAlertDialog(context: Context, msg: String): androidx.appcompat.app.AlertDialog {
        val inflater: LayoutInflater = LayoutInflater.from(context)
        val v: View = inflater.inflate(R.layout.dialog_data_loading, null)
        val tvMsg: TextView = v.findViewById(R.id.tv_msg)
        tvMsg.text = msg
        val alertDialog = androidx.appcompat.app.AlertDialog.Builder(context)
            .setView(v)
            .setCancelable(false)
            .create()
        return alertDialog
    }

    fun alert(
        context: Context,
        msg: String? = "",
        title: String = "",
        cancelable: Boolean = false,
        success: ((Boolean) -> Unit)? = null
    ) {
        // success gets true from OK and false from Cancel. If cancelable is true and the dialog is
        // closed by the back key or an outside touch, neither value is sent.
        AlertDialog.Builder(context)
            .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_contact))
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(cancelable)
            .setPositiveButton(context.getString(R.string.ok)) { d, _ ->
                success?.invoke(true)
                d.dismiss()
            }
            .setNegativeButton(context.getString(R.string.cancel)) { _, _ ->
                success?.invoke(false)
            }
            .create().show()
    }

    fun alert2(
        context: Context,
        msg: String? = "",
        title: String = "",
        cancelable: Boolean = false,
        positive: (() -> Unit)? = null,
        negative: (() -> Unit)? = null
    ) {
        // Works like alert, but takes a separate action for each button instead of one Boolean
        // callback.
        AlertDialog.Builder(context)
            .setIcon(ContextCompat.getDrawable(context, R.drawable.ic_contact))
            .setTitle(title)
            .setMessage(msg)
            .setCancelable(cancelable)
            .setPositiveButton(context.getString(R.string.ok)) { d, _ ->
                positive?.invoke()
                d.dismiss()
            }
            .setNegativeButton(context.getString(R.string.cancel)) { _, _ ->
                negative?.invoke()
            }
            .create().show()
    }

    private fun log(msg: String, e: Throwable? = null) {
        // Logs at error level to logcat and also adds the message as a Crashlytics breadcrumb.
        Log.e("CommonFunc", msg, e)
        FirebaseCrashlytics.getInstance().log("E/CommonFunc: $msg")
    }

    /**
     * Below API 23 the overlay permission is granted at install time, so it is reported as held.
     */
    fun isOverlayPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true else  Settings.canDrawOverlays(context)

    fun isAccessibilityPermission(context: Context): Boolean {
        try {
            val accessibilityEnable = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            if (accessibilityEnable != null) {
                // The setting holds enabled services as package/class names joined by colons. A
                // substring check finds FloatingWidgetService's full name, and a null setting,
                // meaning none are enabled, gives false.
                return accessibilityEnable.contains(context.packageName + "/" + FloatingWidgetService::class.java.canonicalName)
            }
        } catch (ignored: Settings.SettingNotFoundException) { }

        return false;
    }

    fun askAccessibilityPermissions(context: Activity) {
        // Does nothing below API 22. Overlay access is asked for first, and accessibility only
        // once overlay is granted, so the caller must call again after the first result to reach
        // the accessibility step.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return
        if (!isOverlayPermission(context)) {
            val msg = context.getString(R.string.pm_overlay)
            alert(context, msg) {
                if (it) context.startActivityForResult(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")),
                    SCREEN_OVERLAY_PERMISSION
                )
            }
        } else if (!isAccessibilityPermission(context)) {
            val msg = context.getString(R.string.pm_accessibility)
            alert(context, msg) {
                if (it) context.startActivityForResult(
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                    ACCESSIBILITY_PERMISSION
                )
            }
        }
    }

    fun isNotificationPermission(context: Context): Boolean {

        // Below API 22 access is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) return true

        val pkgName = context.packageName
        val flat = Settings.Secure.getString(context.contentResolver,"enabled_notification_listeners")
        if (!TextUtils.isEmpty(flat)) {
            // The setting is a colon-joined list of flattened component names. Any listener from
            // this package counts, whatever its class, and entries that cannot be parsed are
            // skipped.
            val names = flat.split(":")
            for (i in names.indices) {
                val cn = ComponentName.unflattenFromString(names[i])
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.packageName)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    fun supportDialog(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setIcon(activity.getDrawable(R.drawable.ic_contact))
        builder.setTitle(activity.resources.getString(R.string.app_name))
        builder.setMessage(activity.resources.getString(R.string.support_msg))
        builder.setCancelable(true)
        builder.setPositiveButton(activity.getString(R.string.ok)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.create().show()
    }

    fun setRecyclerViewDivider(context: Context, recyclerView: RecyclerView) {
        val dividerItemDecoration = DividerItemDecoration(
            context,
            DividerItemDecoration.VERTICAL
        )
        dividerItemDecoration.setDrawable(
            ContextCompat.getDrawable(context, R.drawable.list_divider)!!
        )
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    fun rateUs(context: Context) {
        val appPackageName = context.packageName
        // Opens this app's own store listing through a VIEW intent built from the package name.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
    }
}
