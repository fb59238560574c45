/*
 * Forwards a WebView FIDO2 support query to the listener, passing only the reply channel, with no
 * pendingNavigation check.
 */
package app.fido.callback

class GetWebViewSupportFido2Job(
    private val client: PasskeyWebListener,
    private val message: String,
    private val replyChannel: PasskeyWebListener.ReplyChannel,
) {
    suspend fun run() {
        client.handleIsWebViewSupportFido2(replyChannel)
    }
}
