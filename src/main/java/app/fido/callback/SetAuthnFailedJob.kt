/*
 * Passes the message and reply channel to the listener's authentication-failure handler; the job
 * itself never reads or sets pendingNavigation.
 */
package app.fido.callback

class SetAuthnFailedJob(
    private val client: PasskeyWebListener,
    private val message: String,
    private val replyChannel: PasskeyWebListener.ReplyChannel,
) {
    suspend fun run() {
        client.handleSetAuthnFailure(message, replyChannel)
    }
}
