// Stand-in for the uni-app runtime's module base class (the host that loads AuthnCenterUniSDK).
// Only the members the module calls: mUniSDKInstance (set by the runtime) and onActivityResult.
package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.content.Intent;

public class UniModule {
    /** The page instance that hosts the module; the runtime sets it before calling any method. */
    public SDKInstance mUniSDKInstance;

    /** Results the module does not consume end here, as no other module is loaded. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The host page: it only hands out the context it runs in. */
    public static class SDKInstance {
        private final Context context;

        public SDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
