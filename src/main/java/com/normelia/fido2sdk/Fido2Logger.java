package com.normelia.fido2sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

/**
 * Process-wide singleton. Log records are forwarded to an optional observer on a handler thread.
 */
public final class Fido2Logger {

	public static final Fido2Logger mLogger = new Fido2Logger();

	public static final String TAG = "Fido2Logger";

	public Observer mObserver;

	public Handler mHandler;

	public Looper mLooper;

	/**
	 * Delete the current observer, see {@link #setObserver(Observer)}.
	 */
	public static synchronized void delObserver() {

		Log.d(TAG, "delObserver");

		// Quits the looper only when it is the thread this class created. A handler supplied by
		// the caller is left running.
		if (mLogger.mHandler != null && mLogger.mLooper != null && mLogger.mHandler.getLooper() == mLogger.mLooper) {
			Log.d(TAG, "quitSafely()");
			mLogger.mLooper.quitSafely();
		}

		mLogger.mHandler = null;
		mLogger.mLooper = null;
		mLogger.mObserver = null;

	}

	public static boolean record(int priority, String tag, String message) {

		return record(priority, tag, message, null);
	}

	/**
	 * Record log
	 *
	 * @param priority {@link Log} priority type
	 * @param tag      described message tag
	 * @param message  log msg
	 * @param tr       ex
	 */
	public static boolean record(int priority, String tag, String message, Throwable tr) {

		// Returns false when no observer is set. The fields are read without the lock, so the
		// handler is read once here and the posted task reads the observer again.
		Handler handler = mLogger.mHandler;
		if (mLogger.mObserver != null && handler != null) {

			// Captured here because the observer runs on the handler's thread, not on the thread
			// that logged.
			final long id = Thread.currentThread().getId();
			handler.post(() -> {

				Observer observer = mLogger.mObserver;
				if (observer == null) {
					return;
				}
				try {
					observer.recordLog(id, priority, tag, message, tr);
				} catch (Exception ex) {

					Log.e(TAG, ex.getMessage(), ex);
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Set a log observer.If observer is not Null,the logs will notify to that Observer.
	 * Default mHandler handle
	 *
	 * @param observer {@link Observer}
	 */
	public static synchronized void setObserver(Observer observer) {

		setObserver(null, observer);
	}

	/**
	 * Set a log observer.If observer is not Null,the logs will notify to that Observer
	 *
	 * @param observer {@link Observer}
	 * @param handler  handler for observer. If handler is null, the SDK creates the mHandler.
	 */
	public static synchronized void setObserver(Handler handler, Observer observer) {

		Log.d(TAG, "setObserver handler=" + handler);
		if (observer == null) {
			throw new NullPointerException("observer can't be null");

		}

		// Runs first so that a thread created by an earlier call is quit before it is replaced.
		delObserver();

		// Without a handler, a dedicated HandlerThread is started and quit later by delObserver.
		if (handler == null) {
			HandlerThread thread = new HandlerThread(TAG);
			thread.start();
			mLogger.mLooper = thread.getLooper();
			mLogger.mHandler = new Handler(mLogger.mLooper);
		} else {
			mLogger.mHandler = handler;
		}

		mLogger.mObserver = observer;

	}

	public interface Observer {

		void recordLog(long threadId, int priority, String tag, String message, Throwable tr);

	}
}
