/*
 * Runs one user interaction and passes its outcome to a thread that waits on a shared Semaphore.
 * onCreate launches the request, an Intent or a PendingIntent, under request code 555. One of
 * onActivityResult, fail, the early-exit branches of onCreate or onDestroy then stores either
 * resultIntent or exception and releases the semaphore, after which the waiter reads those fields.
 * Status moves from NEW to CREATED, to SAVE when state is saved, and to RESULTED once an outcome
 * is stored. RESULTED makes later callbacks return early. A recreated fragment takes the semaphore
 * from the saved Bundle, not from the constructor.
 */
package com.normelia.fido2sdk.common;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;

import com.normelia.fido2.sdk.Fido2Utils;
import com.normelia.fido2sdk.Fido2Exception;
import com.normelia.fido2sdk.Fido2SdkStatus;

import java.util.concurrent.Semaphore;

public class InteractionFragment<T> extends Fragment {
    /**
     * Set only on RESULT_OK for request code 555. Every other outcome goes into exception, so
     * after a release exactly one of the two is expected to be non-null.
     */
    public volatile Intent resultIntent = null;
    public volatile Fido2Exception exception = null;
    public final T request;
    /**
     * Not final, because onCreate replaces it with the copy saved in the Bundle when the fragment
     * is recreated.
     */
    public Semaphore semaphore;
    public InteractionFragment.Status status;

    public InteractionFragment(T request, Semaphore semaphore) {
        this.request = request;
        this.semaphore = semaphore;
        this.status = InteractionFragment.Status.NEW;
    }

    /**
     * Used when the system rebuilds the fragment with its recreated activity; onCreate then takes
     * back the semaphore saved in onSaveInstanceState.
     */
    public InteractionFragment() {
        this(null, null);
    }

    /**
     * Stores an SDK_ERROR exception, marks the interaction RESULTED and wakes the waiter. onCreate
     * calls it when the request type is unknown or when launching throws.
     */
    public final void fail(String errorMessage) {
        Fido2Utils.logError("InteractionFragment", "onStartedException:" + errorMessage);
        Fido2SdkStatus status = Fido2SdkStatus.SDK_ERROR;
        this.exception = new Fido2Exception(status.getCode(), status.getMessage(errorMessage));
        this.status = InteractionFragment.Status.RESULTED;
        this.semaphore.release();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fido2Utils.logDebug("InteractionFragment", "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
        // Only the first outcome counts. A repeated callback neither overwrites the stored result
        // nor releases the semaphore a second time.
        if (this.status == InteractionFragment.Status.RESULTED) {
            Fido2Utils.logError("InteractionFragment", "already returned");
            return;
        } else {
            this.status = InteractionFragment.Status.RESULTED;
        }

        // 555 is the request code used when starting the activity or intent sender
        if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
            this.resultIntent = data;
        } else if (requestCode == 555 && resultCode == Activity.RESULT_CANCELED) {
            Fido2SdkStatus status = Fido2SdkStatus.USER_CANCEL;
            this.exception = new Fido2Exception(status.getCode(), "onActivityResult canceled");
        } else {
            Fido2SdkStatus status = Fido2SdkStatus.SDK_ERROR;
            String msg = String.format("onActivityResult error,requestCode=%1$d,resultCode=%2$d", requestCode, resultCode);
            this.exception = new Fido2Exception(status.getCode(), msg);
        }

        // Reached by all three branches, so each first result releases exactly one permit.
        this.semaphore.release();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fido2Utils.logDebug("InteractionFragment", "onCreate mStatus:" + this.status + ",savedInstanceState:" + savedInstanceState);
        // A fragment that already holds an outcome must not launch the request again.
        if (this.status == InteractionFragment.Status.RESULTED) {
            return;
        } else {
            this.status = InteractionFragment.Status.CREATED;
        }

        // Only a first creation launches anything. With saved state the request was already
        // started before recreation, so onCreate only takes back the semaphore.
        if (savedInstanceState == null) {
            if (this.request instanceof Intent) {
                try {
                    this.startActivityForResult((Intent)this.request, 555);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.fail("startActivityForResult error:" + e);
                }

            } else if (!(this.request instanceof PendingIntent)) {
                this.fail("InteractionFragment mRequestIntent Unknowns");
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Fido2SdkStatus status = Fido2SdkStatus.NO_SUPPORT;
                this.exception = new Fido2Exception(status.getCode(), status.getMessage("Google Fido2 api is currently not supported below Android 7.0"));
                this.status = InteractionFragment.Status.RESULTED;
                this.semaphore.release();
            } else {
                IntentSender intentSender = ((PendingIntent)this.request).getIntentSender();
                try {
                    // Launched with no fill-in Intent, zero flag mask, zero flag values, zero
                    // extra flags and no options Bundle. The outcome returns through
                    // onActivityResult under code 555.
                    this.startIntentSenderForResult(intentSender, 555, null, 0, 0, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    this.fail("startIntentSenderForResult error:" + e);
                }
            }
        } else {
            // Reads the key written in onSaveInstanceState. The cast relies on Semaphore being
            // Serializable.
            this.semaphore = (Semaphore) savedInstanceState.get("mSemaphore");
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Fido2Utils.logDebug("InteractionFragment", "onDestroy() Status=" + this.status);
        // A destroy while still NEW or CREATED, or after SAVE when the activity is finishing for
        // good, reports an error and releases the waiter. Otherwise SAVE and RESULTED are skipped:
        // one expects recreation and the other has already released.
        if ((this.status != InteractionFragment.Status.SAVE || getActivity().isFinishing())
                && this.status != InteractionFragment.Status.RESULTED) {
            // This path reports ERROR_REQUEST_PARAMETER so that the waiter is not left blocked
            // when no result can arrive.
            Fido2SdkStatus status = Fido2SdkStatus.ERROR_REQUEST_PARAMETER;
            this.exception = new Fido2Exception(status.getCode(), status.getMessage("The activity is destroyed before Fido2 returns"));
            this.semaphore.release();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Fido2Utils.logDebug("InteractionFragment", "onSaveInstanceState()");
        // Marking SAVE tells onDestroy to expect recreation and not to report an error, unless the
        // activity is finishing.
        this.status = InteractionFragment.Status.SAVE;
        // The key "mSemaphore" must match the one onCreate reads back.
        outState.putSerializable("mSemaphore", this.semaphore);
    }

    /**
     * Lifecycle states that decide whether a callback may still store an outcome and release the
     * waiter.
     */
    public enum Status {
        NEW,
        CREATED,
        SAVE,
        RESULTED;

        private Status() {
        }
    }
}
