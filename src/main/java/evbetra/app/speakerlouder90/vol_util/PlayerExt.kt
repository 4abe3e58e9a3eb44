/*
 * Adds a setUpPlayer extension to Settings whose body does no work.
 */
package evbetra.app.speakerlouder90.vol_util

fun Settings.setUpPlayer(){
}
