/*
 * Hands the message and reply channel straight to the listener's FIDO2 injection handler, skipping
 * the pendingNavigation gate.
 */
package app.fido.callback

class InjectFido2Job(
    private val client: PasskeyWebListener,
    private val message: String,
    private val replyChannel: PasskeyWebListener.ReplyChannel,
) {
    suspend fun run() {
        client.handleInjectFido2(message, replyChannel)
    }
}
