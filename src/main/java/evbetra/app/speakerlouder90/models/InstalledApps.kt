/*
 * Holds one app's label, package id, on/off state and user-edit flag.
 */
package evbetra.app.speakerlouder90.models

data class InstalledApps(
    val appName: String,
    val packageName: String,
    var state: Boolean,
    var isUserEdited: Boolean
)
