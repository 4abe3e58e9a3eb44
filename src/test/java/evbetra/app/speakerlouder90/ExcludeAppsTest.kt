/*
 * Robolectric tests of ExcludeAppsActivity. setUp installs three launchable apps and one without a
 * launcher entry, stores a remote apps list, and stores a user list that turns one of those apps
 * off. Expected rows are name:state pairs in case-insensitive name order: the music app is on
 * through the remote list, the video app is off by the user's choice, and the maps app is off by
 * default. Taps, search, select-all and outside changes to the stored list are each checked
 * against both the shown rows and the stored list.
 */
package evbetra.app.speakerlouder90

import android.text.SpannedString
import android.widget.CheckBox
import android.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.activities.ExcludeAppsActivity
import evbetra.app.speakerlouder90.models.InstalledApps
import evbetra.app.speakerlouder90.utils.CommonFunc
import evbetra.app.speakerlouder90.utils.SharedPrefManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExcludeAppsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefManager.getInstance(app)

    @Before
    fun setUp() {
        resetProcessState()
        // A label with markup, as a styled label resource gives.
        installApp("com.example.maps", SpannedString("Maps"))
        installApp("org.music", "alpha music")
        installApp("com.example.video", "Video")
        // Without a launcher entry this app must never be listed.
        installApp("com.example.service", "Service", launchable = false)
        // The remote list enables music and video; the user has turned video off.
        idleMain()
        prefs.putString(
            "remote_config_apps_list",
            """{"list":[{"package_name":"org.music","enable_state":true},{"package_name":"com.example.video","enable_state":true}]}"""
        )
        prefs.putListObject("exclude_list", arrayListOf(InstalledApps("Video", "com.example.video", false, true)))
    }

    private fun open(): ExcludeAppsActivity {
        val activity = Robolectric.buildActivity(ExcludeAppsActivity::class.java).setup().get()
        // The scan is finished when the full list is filled and the progress dialog is closed.
        waitUntil { activity.appsListFull.isNotEmpty() && !activity.progressDialog!!.isShowing }
        return activity
    }

    private fun ExcludeAppsActivity.rows() = appsListFilter.map { "${it.appName}:${it.state}" }

    /**
     * Reads the stored list back as package name to state.
     */
    private fun stored() = (prefs.getListObject("exclude_list", InstalledApps::class.java) as List<*>)
        .map { it as InstalledApps }.associate { it.packageName to it.state }

    @Test
    fun listsLaunchableAppsByNameWithStateAndTapTogglesAndSaves() {
        val activity = open()
        assertEquals(listOf("alpha music:true", "Maps:false", "Video:false"), activity.rows())

        val list = activity.findViewById<RecyclerView>(R.id.rv_apps_list)
        // Row 1 is Maps; the tap turns it on and saves the whole list, including the music app's
        // remote state.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()

        assertEquals(listOf("alpha music:true", "Maps:true", "Video:false"), activity.rows())
        assertEquals(mapOf("org.music" to true, "com.example.maps" to true, "com.example.video" to false), stored())
    }

    @Test
    fun scanChangesShownListsOnlyOnMainThread() {
        val activity = open()
        val threads = HashSet<Thread>()
        // A list that records which thread changes it, so the rerun scan below shows which thread
        // touches the shown data.
        activity.appsListFull = object : ArrayList<InstalledApps>() {
            override fun add(element: InstalledApps) = super.add(element).also { threads.add(Thread.currentThread()) }
            override fun addAll(elements: Collection<InstalledApps>) = super.addAll(elements).also { threads.add(Thread.currentThread()) }
            override fun clear() = super.clear().also { threads.add(Thread.currentThread()) }
        }

        // The scan the screen runs at its start, once more.
        ExcludeAppsActivity::class.java.getDeclaredMethod("getAllInstalledApps").apply { isAccessible = true }.invoke(activity)
        waitUntil { !activity.progressDialog!!.isShowing }

        // Only the test's main thread changed the list, and the rerun gives the same rows as the
        // first scan.
        assertEquals(setOf(Thread.currentThread()), threads)
        assertEquals(listOf("alpha music:true", "Maps:false", "Video:false"), activity.rows())
    }

    @Test
    fun searchFiltersByNameOrPackageAndSelectAllSetsEveryApp() {
        val activity = open()
        val search = activity.field<SearchView>("svSearch")

        // Names match case-insensitively, and package names are searched too: com.example finds
        // Maps and Video but not the unlaunched service.
        search.setQuery("MUSIC", false)
        assertEquals(listOf("alpha music:true"), activity.rows())
        search.setQuery("com.example", false)
        assertEquals(listOf("Maps:false", "Video:false"), activity.rows())

        val selectAll = activity.field<CheckBox>("cbSelectAll")
        // Marked as pressed, as a finger leaves it, before the click.
        selectAll.isPressed = true
        selectAll.performClick()
        assertEquals(listOf("Maps:true", "Video:true"), activity.rows())
        // Select-all turned on the two rows shown, and the music app was already on, so every
        // stored state is true.
        assertEquals(setOf(true), stored().values.toSet())
    }

    @Test
    fun changeToStoredListReloadsScreen() {
        val activity = open()
        // Changing the stored list from outside must reload the open screen, which then shows the
        // music app turned off.
        CommonFunc.addToExcludeList(prefs, "org.music")
        idleMain()
        assertEquals(listOf("alpha music:false", "Maps:false", "Video:false"), activity.rows())
    }
}
