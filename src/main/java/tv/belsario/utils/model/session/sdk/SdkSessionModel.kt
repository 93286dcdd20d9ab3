/*
 * Holds one mutable, process-wide continuity mode string, shared by every caller of this
 * singleton.
 */
package tv.belsario.utils.model.session.sdk

object SdkSessionModel {
    /**
     * Starts as "CASTING"; any string may be assigned, with no checks.
     */
    var continuityMode = "CASTING"
}
