/*
 * Callback contract for being told when the app moves between foreground and background.
 */
package tv.belsario.utils.appstatemonitor;

public interface AppStateListener {

    abstract void onForeground();

    abstract void onBackground();
}
