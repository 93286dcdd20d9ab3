/*
 * Adds resume and pause callbacks on top of AppStateListener's contract.
 */
package tv.belsario.utils.appstatemonitor

interface AppStateListenerV2 : AppStateListener {
    fun onResume()
    fun onPause()
}
