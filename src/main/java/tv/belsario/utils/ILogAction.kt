package tv.belsario.utils

/**
* Interface to enforce that every implementor
* enum will provide a key to Belsario log view.
*/
interface ILogAction {
    /**
     * Implementation should return a log based key.
     *
     * For example, SHOW_OPTIONS should return "SHOW-OPTS"
     * But SHOW_DIALOG should return "SHOW-DLG"
     */
    fun tag(): String
}
