/*
 * Passes the message and reply channel to the listener's authentication-success handler; the job
 * itself never reads or sets pendingNavigation.
 */
package app.fido.callback

class SetAuthnSuccessJob(
    private val client: PasskeyWebListener,
    private val message: String,
    private val replyChannel: PasskeyWebListener.ReplyChannel,
) {
    suspend fun run() {
        client.handleSetAuthnSuccess(message, replyChannel)
    }
}
