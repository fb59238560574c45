package testsupport;

import app.auth.AuthConfiguration;
import app.auth.AuthStateManager;
import app.auth.AuthnManager;
import app.auth.TokenRequestManager;

import java.lang.ref.WeakReference;

/** The SDK's shared state between tests. */
public final class Sdk {

    private Sdk() {
    }

    /** Ends any token request and drops the configuration, manager and state singletons. */
    public static void reset() {
        TokenRequestManager.release();
        AuthConfiguration.instanceRef = new WeakReference<>(null);
        AuthnManager.instanceRef = new WeakReference<>(null);
        AuthStateManager.instanceRef = new WeakReference<>(null);
    }
}
