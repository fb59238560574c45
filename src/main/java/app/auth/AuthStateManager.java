package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONException;

/**
 * Keeps the AuthState that AppAuth serialises in a private preferences file, so tokens and the
 * client registration survive restarts. getCurrent caches the state read from storage; every
 * change is written back through replace or writeState.
 */
public class AuthStateManager {

    public static WeakReference<AuthStateManager> instanceRef = new WeakReference<>(null);

    public final SharedPreferences mPrefs;
    public final ReentrantLock mPrefsLock = new ReentrantLock();
    public final AtomicReference<AuthState> mCurrentAuthState = new AtomicReference<>();

    public AuthStateManager(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("AuthState", Context.MODE_PRIVATE);
    }

    public static AuthStateManager getInstance(Context context) {
        AuthStateManager ref = instanceRef.get();
        if (ref == null) {
            ref = new AuthStateManager(context);
            instanceRef = new WeakReference<>(ref);
        }
        return ref;
    }

    public AuthState getCurrent() {
        if (mCurrentAuthState.get() != null) {
            return mCurrentAuthState.get();
        }
        AuthState state = readState();
        if (mCurrentAuthState.compareAndSet(null, state)) {
            return state;
        }
        return mCurrentAuthState.get();
    }

    public AuthState replace(AuthState state) {
        writeState(state);
        return state;
    }

    public AuthState updateAfterAuthorization(
            @Nullable AuthorizationResponse response,
            @Nullable AuthorizationException ex) {
        AuthState current = getCurrent();
        current.update(response, ex);
        return replace(current);
    }

    /**
     * An empty or unreadable store gives a fresh, unauthorized state.
     */
    public AuthState readState() {
        mPrefsLock.lock();
        try {
            String currentState = mPrefs.getString("state", null);
            if (currentState == null) {
                return new AuthState();
            }
            try {
                return AuthState.jsonDeserialize(currentState);
            } catch (JSONException ex) {
                Log.w("AuthStateManager", "Failed to deserialize stored auth state - discarding");
                return new AuthState();
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    /**
     * Writes synchronously and makes the state current, so a cleared state is what the next
     * getCurrent returns. A null state removes the stored one.
     */
    public void writeState(@Nullable AuthState state) {
        mPrefsLock.lock();
        try {
            SharedPreferences.Editor editor = mPrefs.edit();
            if (state == null) {
                editor.remove("state");
            } else {
                editor.putString("state", state.jsonSerializeString());
            }
            if (!editor.commit()) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
            mCurrentAuthState.set(state);
        } finally {
            mPrefsLock.unlock();
        }
    }
}
