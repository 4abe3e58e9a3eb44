/*
 * Adds two MainActivity extensions, updateAd and countChecked, whose bodies are empty, so calls
 * return at once.
 */
package evbetra.app.speakerlouder90.ext

import evbetra.app.speakerlouder90.activities.MainActivity

fun MainActivity.updateAd() {

}

fun MainActivity.countChecked(isFirstTime: Boolean = false) {

}
