/*
 * Lists every launchable installed app except this one, each with an on/off state, and keeps that
 * list saved under "exclude_list" through SharedPrefManager. onCreate runs initUtils and then
 * setUpViews, which builds the adapter and starts getAllInstalledApps. That scan runs on a
 * background coroutine, merges the saved states, sorts and saves the result, then fills both lists
 * on the main thread. appsListFull holds every app, and appsListFilter holds the subset that the
 * adapter shows for the current search. Row taps, select-all and the preference listener all
 * rewrite these lists and then refresh the adapter and the select-all box.
 */
package evbetra.app.speakerlouder90.activities

import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SearchView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.crashlytics.FirebaseCrashlytics

import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.adapters.InstalledAppsAdapter
import evbetra.app.speakerlouder90.adapters.RecyclerViewClickListener
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager

import java.util.Locale

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class ExcludeAppsActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    private var svSearch: SearchView? = null
    private var cbSelectAll: CheckBox? = null
    /**
     * appsListFilter is the list instance handed to the adapter, so every update clears and
     * refills it in place; assigning a new list would leave the adapter showing the old one.
     */
    var installedAppsAdapter: InstalledAppsAdapter? = null
    var appsListFull = ArrayList<InstalledApps>()
    var appsListFilter = ArrayList<InstalledApps>()
    var mSessionManager: SharedPrefManager? = null
    var progressDialog: AlertDialog? = null
    private var rvAppsList: RecyclerView? = null
    private var mSharedPreferences: SharedPreferences? = null
    /**
     * The system locale, not the app's, lowercases labels and queries for search; the locale!!
     * calls in the search and reload code need initUtils to have run first.
     */
    private var locale: Locale? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        log("onCreate")

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_exclude_apps)

        initUtils()
        setUpViews()
    }

    private fun initUtils() {
        log("initUtils")
        mSessionManager = SharedPrefManager.getInstance(this)
        mSharedPreferences = getSharedPreferences("app_session", MODE_PRIVATE)
        // The matching unregister happens in onDestroy; while registered, a change to
        // "exclude_list" rebuilds both lists in onSharedPreferenceChanged.
        mSharedPreferences?.registerOnSharedPreferenceChangeListener(this)

        // configuration.locales exists from API 24, and older devices fall back to the single
        // locale field.
        locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            Resources.getSystem().configuration.locales.get(0)
        else
            Resources.getSystem().configuration.locale
    }

    private fun setUpViews() {
        log("setUpViews")
        setSupportActionBar(findViewById(R.id.toolbar))

        rvAppsList = findViewById(R.id.rv_apps_list)
        progressDialog = CommonFunc.getProgressAlertDialog(this, getString(R.string.loading_wait))

        setUpRecyclerView()
        getAllInstalledApps()
    }

    private fun setUpRecyclerView() {
        CommonFunc.setRecyclerViewDivider(this, rvAppsList!!)

        installedAppsAdapter = InstalledAppsAdapter(
            this, packageManager, appsListFilter, object : RecyclerViewClickListener {
                override fun onItemClick(view: View, position: Int) {
                    log("installedAppsAdapter : onItemClick : position = $position")

                    CommonFunc.showInterstitialButtonClick(this@ExcludeAppsActivity)

                    // position indexes the filtered list, not appsListFull.
                    appsListFilter[position].state = !appsListFilter[position].state
                    appsListFilter[position].isUserEdited = true

                    // Copies the toggle to the full list by matching both package and label, e.g.
                    // with query "cam", Camera is at position 0 here but may be index 5 in
                    // appsListFull.
                    for (i in 0 until appsListFull.size) {
                        if (appsListFull[i].packageName == appsListFilter[position].packageName
                            && appsListFull[i].appName == appsListFilter[position].appName
                        ) {
                            appsListFull[i].state = appsListFilter[position].state
                            appsListFull[i].isUserEdited = true
                        }
                    }

                    installedAppsAdapter?.notifyItemChanged(position)
                    // The full list is saved, so apps hidden by the current search keep their
                    // states.
                    mSessionManager?.putListObject("exclude_list", appsListFull as ArrayList<Any>)

                    updateSelectAllCheckBox()
                }
            })

        rvAppsList?.adapter = installedAppsAdapter
    }

    private fun getAllInstalledApps() {
        log("getInstalledApps")
        // Avoids a second show() if the dialog is already up.
        if (!progressDialog!!.isShowing) {
            progressDialog?.show()
        }

        // The scan fills its own list; the lists the adapter shows change only on the main thread.
        GlobalScope.launch {
            val apps = ArrayList<InstalledApps>()

            // States saved by an earlier run, or an empty list when nothing is stored or the cast
            // fails.
            val sharedPrefList =
                (mSessionManager?.getListObject(
                    "exclude_list",
                    InstalledApps::class.java
                ) as? ArrayList<InstalledApps> ?: arrayListOf())

            val remoteConfigString = mSessionManager?.getString("remote_config_apps_list")

            val pm = packageManager

            val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)

            packages.forEach {
                val appName = pm.getApplicationLabel(it).toString()
                val packageName = it.packageName

                // Skips entries without a package name and this app itself; the next line also
                // drops apps that have no launch intent.
                if (packageName != null && packageName != this@ExcludeAppsActivity.packageName) {
                    pm.getLaunchIntentForPackage(packageName)?.let {
                        apps.add(
                            InstalledApps(
                                appName,
                                packageName,
                                CommonFunc.getState(
                                    packageName,
                                    sharedPrefList,
                                    remoteConfigString!!
                                ),
                                getUserEdited(
                                    packageName,
                                    sharedPrefList
                                )
                            )
                        )
                    }
                }
            }

            // Case-insensitive, so "apple" sorts before "Banana" rather than after it.
            apps.sortWith(Comparator { app1, app2 ->
                app1.appName.compareTo(app2.appName, ignoreCase = true)
            })

            // Replacing the stored list with this scan drops uninstalled apps and adds new ones
            // with their derived state.
            mSessionManager?.putListObject("exclude_list", apps as ArrayList<Any>)

            // The lists are touched only here on the main thread; the filter resets to the full
            // list, whatever query is typed.
            runOnUiThread {
                appsListFull.clear()
                appsListFull.addAll(apps)
                appsListFilter.clear()
                appsListFilter.addAll(appsListFull)

                installedAppsAdapter?.notifyDataSetChanged()
                // Skipped once the activity is finishing, so the dialog is not dismissed on a
                // window that is going away.
                if (progressDialog!!.isShowing && !isFinishing) {
                    progressDialog?.dismiss()
                }

                updateSelectAllCheckBox()
            }
        }
    }

    /**
     * Returns the isUserEdited flag of the first saved entry with the same package, or false if
     * the package was never saved, e.g. a newly installed app.
     */
    fun getUserEdited(
        mPackageName: String,
        sharedPrefList: ArrayList<InstalledApps>
    ): Boolean {
        for (app in sharedPrefList) {
            if (app.packageName == mPackageName) {
                return app.isUserEdited
            }
        }

        return false
    }

    override fun onDestroy() {
        super.onDestroy()
        mSharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        log("onCreateOptionsMenu")
        menuInflater.inflate(R.menu.exclude_apps_menu, menu)

        // The menu is built after onCreate, so svSearch and cbSelectAll stay null until then; the
        // code that uses them relies on safe calls.
        svSearch = menu!!.findItem(R.id.item_search).actionView as SearchView
        cbSelectAll = menu.findItem(R.id.item_check_all).actionView as CheckBox

        svSearch?.queryHint = getString(R.string.hint_search_apps)
        // These look up the platform's internal search field and plate by resource name, and the
        // safe calls skip the styling if a view is not found.
        svSearch?.findViewById<EditText?>(resources.getIdentifier("android:id/search_src_text", null, null))?.backgroundTintList = ContextCompat.getColorStateList(this@ExcludeAppsActivity, R.color.white)
        svSearch?.findViewById<ViewGroup?>(this@ExcludeAppsActivity.resources.getIdentifier("android:id/search_plate", null, null))?.setBackgroundResource(R.drawable.bg_search_view)
        svSearch?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                log("onQueryTextSubmit : query = $query")
                return false
            }

            // Each keystroke rebuilds the filter from the full list, keeping apps whose lowercased
            // label or package contains the query, e.g. "map" matches "City Maps" and
            // "com.example.maps".
            override fun onQueryTextChange(query: String): Boolean {
                log("onQueryTextChange : query = $query")

                appsListFilter.clear()
                appsListFilter.addAll(
                    appsListFull.filter {
                        it.appName.lowercase(locale!!).contains(query.lowercase(locale!!)) ||
                        it.packageName.lowercase(locale!!).contains(query.lowercase(locale!!))
                    }
                )

                installedAppsAdapter?.notifyDataSetChanged()

                // Returning false leaves the SearchView's default handling in place.
                return false
            }
        })

        cbSelectAll?.setOnCheckedChangeListener { buttonView, isChecked ->
            // Only react to user taps, not to programmatic setChecked calls
            if (buttonView!!.isPressed) {
                CommonFunc.showInterstitialButtonClick(this)

                // Both lists are set, so select-all also changes apps that the search hides; map
                // is used here only for its side effects.
                appsListFilter.map {
                    it.state = isChecked
                    it.isUserEdited = true
                }

                appsListFull.map {
                    it.state = isChecked
                    it.isUserEdited = true
                }

                installedAppsAdapter?.notifyDataSetChanged()
                mSessionManager?.putListObject("exclude_list", appsListFull as ArrayList<Any>)
            }
        }

        updateSelectAllCheckBox()

        return super.onCreateOptionsMenu(menu)
    }

    private fun isAllSelected(): Boolean {
        log("isAllSelected")
        // True when no app is off; on an empty list none() also returns true.
        return appsListFull.none { !it.state }
    }

    fun updateSelectAllCheckBox() {
        log("updateSelectAllCheckBox")

        cbSelectAll?.let {
            // Leaves the box as it is while no apps are loaded, since isAllSelected would report
            // true for an empty list.
            if (appsListFull.isNotEmpty()) {
                it.isChecked = isAllSelected()
            }
        }
    }

    private fun log(msg: String, e: Throwable?=null) {
        // Logs at error level to logcat and adds the same text as a Crashlytics log line.
        Log.e("ExcludeAppsActivity", msg, e)
        FirebaseCrashlytics.getInstance().log("E/ExcludeAppsActivity: $msg")
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        log("onSharedPreferenceChanged : key = $key")
        when (key) {
            "exclude_list" -> {
                // Reloads from storage, then reapplies the typed query; before the menu exists the
                // query is "", which every name contains, so all apps show.
                appsListFull.clear()
                appsListFull.addAll(
                    (mSessionManager?.getListObject(
                        "exclude_list",
                        InstalledApps::class.java
                    ) as? ArrayList<InstalledApps>) ?: arrayListOf()
                )

                appsListFilter.clear()
                appsListFilter.addAll(
                    appsListFull.filter {
                        it.appName.lowercase(locale!!).contains((svSearch?.query ?: "").toString().lowercase(locale!!)) ||
                        it.packageName.lowercase(locale!!).contains((svSearch?.query ?: "").toString().lowercase(locale!!))
                    }
                )

                installedAppsAdapter?.notifyDataSetChanged()
                updateSelectAllCheckBox()
            }
        }
    }
}
