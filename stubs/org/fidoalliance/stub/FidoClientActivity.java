/*
 * Stand-in for the activity of the phone's FIDO client (action
 * org.fidoalliance.intent.FIDO_OPERATION, MIME application/fido.fido2_client+json) that
 * FragmentCommunication starts for a result: it returns RESULT_OK with the result FidoClient
 * computes from the request Intent, and finishes.
 */
package org.fidoalliance.stub;

import android.app.Activity;
import android.os.Bundle;

public class FidoClientActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, FidoClient.process(getIntent()));
        finish();
    }
}
