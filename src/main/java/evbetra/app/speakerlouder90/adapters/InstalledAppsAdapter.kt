/*
 * Shows installed apps in a RecyclerView, one row per InstalledApps entry with an icon, app name,
 * package name and a checkbox for its state. onCreateViewHolder inflates the row layout and gives
 * each MyViewHolder the shared click listener. onBindViewHolder then fills that holder from the
 * list entry at its position and looks up the icon through the PackageManager. Row taps reach the
 * listener with the row's current adapter position. Each adapter callback is logged to Logcat and
 * Crashlytics.
 */
package evbetra.app.speakerlouder90.adapters

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.models.InstalledApps

class InstalledAppsAdapter(
    context: Context,
    mPackageManager: PackageManager,
    list: ArrayList<InstalledApps>,
    recyclerViewClickListener: RecyclerViewClickListener) :
    RecyclerView.Adapter<InstalledAppsAdapter.MyViewHolder>() {

    /**
     * Holds the caller's list by reference, not a copy, so the caller's later changes appear once
     * the adapter is notified of them.
     */
    val list: ArrayList<InstalledApps>
    val context: Context
    private val mPackageManager: PackageManager
    private val recyclerViewClickListener: RecyclerViewClickListener

    override fun getItemCount(): Int {
        log("getItemCount")
        return list.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        log("onBindViewHolder : position = $position")


        list[position].let {
            // A package uninstalled since the list was built has no info; its row shows the
            // default icon.
            try {
                // Flags 0 request only the basic ApplicationInfo, which is enough for
                // getApplicationIcon.
                holder.ivAppIcon.setImageDrawable(
                    mPackageManager.getApplicationIcon(
                        mPackageManager.getApplicationInfo(
                            it.packageName,
                            0
                        )
                    )
                )
            } catch (e: PackageManager.NameNotFoundException) {
                holder.ivAppIcon.setImageDrawable(mPackageManager.defaultActivityIcon)
            }
            holder.tvAppName.text = it.appName
            holder.tvPackageName.text = it.packageName
            // Set on every bind because holders are recycled and would otherwise keep the previous
            // row's check mark.
            holder.cbState.isChecked = it.state
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
        log("onCreateViewHolder")
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params resolve against it.
        val view = LayoutInflater.from(context).inflate(R.layout.item_exclude_app, viewGroup, false)
        return MyViewHolder(view, recyclerViewClickListener)
    }

    class MyViewHolder(itemView: View, recyclerViewClickListener: RecyclerViewClickListener) :
        RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        val ivAppIcon: ImageView
        val tvAppName: TextView
        var tvPackageName: TextView
        var cbState: CheckBox
        private var recyclerViewClickListener: RecyclerViewClickListener
        override fun onClick(view: View?) {
            // NO_POSITION is, for example, a row being removed or not yet laid out, so the click is
            // dropped.
            if (adapterPosition == RecyclerView.NO_POSITION) return
            // adapterPosition is read at click time, so it stays correct after items move, even
            // when it differs from the position the row was bound at.
            recyclerViewClickListener.onItemClick(view!!, adapterPosition)
        }

        init {
            this.recyclerViewClickListener = recyclerViewClickListener
            ivAppIcon = itemView.findViewById(R.id.iv_app_icon)
            tvAppName = itemView.findViewById(R.id.tv_app_name)
            tvPackageName = itemView.findViewById(R.id.tv_package_name)
            cbState = itemView.findViewById(R.id.cb_state)
            itemView.setOnClickListener(this)
        }
    }

    /**
     * Logs at error level for every message, including routine calls such as getItemCount, and
     * adds the same text as a Crashlytics breadcrumb; the throwable goes only to Logcat.
     */
    private fun log(msg: String, throwable: Throwable? = null) {
        Log.e("InstalledAppsAdapter", msg, throwable)
        FirebaseCrashlytics.getInstance().log("E/InstalledAppsAdapter: $msg")
    }

    init {
        this.context = context
        this.mPackageManager = mPackageManager
        this.list = list
        this.recyclerViewClickListener = recyclerViewClickListener
    }
}
