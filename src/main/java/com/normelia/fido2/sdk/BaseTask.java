package com.normelia.fido2.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.normelia.fido2sdk.Fido2Callback;
import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2Request;
import com.normelia.fido2sdk.Fido2Sdk;
import com.normelia.fido2sdk.base.ApiClient;

import java.lang.ref.WeakReference;

/**
 * One request run on a ThreadPoolManager thread. The factory carries what the controller set up
 * (context, request, interaction mode and client); results go to the callback on the main thread.
 */
public abstract class BaseTask<T> implements Runnable {

    public final BaseTaskFactory factory;
    public final Fido2Callback<T> callback;

    public BaseTask(BaseTaskFactory factory, Fido2Callback<T> callback) {
        this.factory = factory;
        this.callback = callback;
    }

    /**
     * Checks what every task needs: a context that is still usable. Subclasses check their options.
     */
    public void validate() throws Fido2Exception {
        Fido2Utils.checkContext(factory.context);
    }

    public ApiClient getApiClient() {
        return factory.apiClient;
    }

    /**
     * Callbacks are delivered on the main thread, never on the task's own thread.
     */
    public void runOnCallbackThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public abstract static class BaseTaskFactory {
        public final WeakReference<Context> context;
        public Fido2Request request;
        public Fido2Sdk.Mode mode;
        public ApiClient apiClient;

        public BaseTaskFactory(Context context) {
            this.context = new WeakReference<>(context);
        }

        public abstract Object createTask(Fido2Callback callback);
    }
}
