/*
 * Sealed result of routing a websocket message: handled by a command, left unhandled with its
 * text, or failed with an error.
 */
package tv.belsario.utils.Async.websocket.command

import tv.belsario.utils.BelsarioError

sealed class WSMessageHandlingResult {

    object HandledByCommand: WSMessageHandlingResult()

    data class Unhandled(val message: String): WSMessageHandlingResult()

    data class Failed(val error: BelsarioError): WSMessageHandlingResult()
}
