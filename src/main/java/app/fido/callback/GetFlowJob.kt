package app.fido.callback

class GetFlowJob(
    private val client: PasskeyWebListener,
    private val message: String,
    private val replyChannel: PasskeyWebListener.ReplyChannel,
    private val type: String,
) {
    suspend fun run() {
        // Only one request may be handled at a time; others get an error reply.
        if (!client.pendingNavigation) {
            // Same flag as the create flow, so a create and a get cannot overlap.
            client.pendingNavigation = true
            client.handleGetFlow(message, replyChannel)
        } else {
            // The refusal goes to this request's channel; the running flow is untouched.
            client.sendErrorReply(replyChannel, "request already in progress", type)
        }
    }
}
