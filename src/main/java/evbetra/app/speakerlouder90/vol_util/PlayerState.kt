/*
 * Links the advance screen to the device's active media session through the app's notification
 * listener. isEnabled checks that access is granted to this package, and playerState then keeps
 * the first session controller, registers mediaCallBack and stores its transport controls.
 */
package evbetra.app.speakerlouder90.vol_util

import android.content.ComponentName
import android.text.TextUtils
import evbetra.app.speakerlouder90.activities.MainActivity
import evbetra.app.speakerlouder90.fragments.AdvanceFragment
import evbetra.app.speakerlouder90.service.NotificationListener

private fun AdvanceFragment.checkNotification(){

}
private fun AdvanceFragment.isEnabled():Boolean{
    val pkgName = context?.packageName
    // The setting holds flattened component names separated by colons, and any entry whose package
    // matches this app counts as granted.
    val flat = android.provider.Settings.Secure.getString(context?.contentResolver,
            "enabled_notification_listeners")
    if (!TextUtils.isEmpty(flat)) {
        val names = flat?.split(":")
        for (i in names?.indices!!) {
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
fun AdvanceFragment.playerState(success:() -> Unit){
        val context = this.context
        if (context != null){
            componentsName = ComponentName(context,NotificationListener::class.java)
            if (isEnabled()){
                val mainActivity = activity as? MainActivity
                val controllers = mainActivity!!.mediaSessionManager?.getActiveSessions(componentsName)
                // success runs only when at least one session exists, and the first controller
                // returned is the one used.
                if (controllers!!.size > 0) {
                    mediaController = controllers[0]
                    mediaController?.registerCallback(mediaCallBack)
                    transportControls = mediaController?.transportControls
                    success.invoke()
                }
            }
            else{
                checkNotification()
            }
        }
}
