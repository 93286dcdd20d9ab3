package tv.belsario.utils.Async.websocket.command

/**
* Processor for WebSocket commands with queue management and timeout handling
*/
interface WSCommandProcessor {
    fun start()

    fun stop()

    fun addCommand(command: WSCommand<*>)

    fun setPrerequisiteCommand(command: WSCommand<*>?)

    fun handleResponse(message: String)
}
