/*
 * Callbacks told when the whole app enters foreground or background.
 */
package tv.belsario.utils;

public interface AppStateListener {
    public void onForeground();
    public void onBackground();
}
