package app.fido.callback

class CreateFlowJob(
    private val client: PasskeyWebListener,
    private val message: String,
    private val replyChannel: PasskeyWebListener.ReplyChannel,
    private val type: String,
) {
    suspend fun run() {
        // Only one request may be handled at a time; others get an error reply.
        if (!client.pendingNavigation) {
            // Set before handling so any flow job arriving meanwhile is refused; this job never
            // clears it.
            client.pendingNavigation = true
            client.handleCreateFlow(message, replyChannel)
        } else {
            // type is used only in this error reply, not in normal handling.
            client.sendErrorReply(replyChannel, "request already in progress", type)
        }
    }
}
