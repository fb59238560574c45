/*
 * Singleton entry point that checks arguments and forwards work to one FidoController, which it
 * creates with a null argument. execute runs a Fido2Request, getAuthenticator lists the
 * authenticators, and isAuthenticatorCapacityAvailable turns that same query into a yes/no answer.
 * The interaction mode is only stored and returned here, behind the instance lock.
 */
package com.normelia.fido2sdk;

import android.content.Context;

import com.normelia.fido2.sdk.FidoController;
import com.normelia.fido2.sdk.Fido2Utils;

import java.util.List;

/**
 * Fido類別。
 */
public final class Fido2Sdk {
	private static final String TAG = "Fido2Sdk";

	//單例物件
	private static volatile Fido2Sdk mInstance;
	/*
	 *Fido的交談模式
	 */
	private Mode mMode;
	// Fido2 控制器
	private final FidoController mController = new FidoController(null);

	// 私有構造
	private Fido2Sdk() {
	}

	/**
	 * 取得FIDO2SDK控制中心物件。
	 *
	 * @return Fido2Sdk物件。
	 */
	public static Fido2Sdk getInstance() {
		// Double-checked locking: volatile on mInstance lets the unlocked first read see a fully
		// built object, and the second check inside the lock stops two threads from creating
		// separate instances.
		if (mInstance == null) {
			synchronized (Fido2Sdk.class) {
				if (mInstance == null) {
					mInstance = new Fido2Sdk();
				}
			}
		}
		return mInstance;
	}

	/**
	 * 呼叫fido2 SDK 執行註冊、登入、標籤、查詢。
	 * @param context
	 *            呼叫fido2 的Context。
	 * @param requestParams
	 *            fido2 參數資料。
	 * @param callback
	 *            Fido2回應結果。
	 */
	public void execute(final Context context, final Fido2Request requestParams,
                        final Fido2Callback<Fido2Response> callback) {
		Fido2Utils.logInfo(TAG,"execute 2.0.9");
		// Arguments go through Fido2Utils.checkRequestArguments before the controller sees them.
		Fido2Utils.checkRequestArguments(context, requestParams, callback);
		mController.execute(context, requestParams, callback);
	}

	/**
	 * 獲取Fido2裝置上可使用的驗證器清單
	 * @param context  呼叫Fido2 SDK 的 Context
	 * @param callback  查詢結果的回調
	 */
	public void getAuthenticator(final Context context, final Fido2Callback<List<Authenticator>> callback) {
		Fido2Utils.logInfo(TAG,"getAuthenticator 2.0.9");
		if (context == null) {
			throw new NullPointerException("Context must not be Null");
		}
		if (callback == null) {
			throw new NullPointerException("Fido2Callback must not be Null");
		}
		mController.queryAuthenticators(context, callback);
	}

	/**
	 * 取得Fido2SDK的執行模式。
	 *
	 * @return Mode-Fido2執行模式。
	 */
	public synchronized Mode getInteractionMode() {
		// Null until setInteractionMode has been called.
		return mMode;
	}

	/**
	 * 設定交談模式。
	 *
	 * @param mode
	 *          Fido2執行模式。
	 */
	public synchronized void setInteractionMode(Mode mode) {
		Fido2Utils.logInfo(TAG,"setInteractionMethod Mode=" + mode);
		this.mMode = mode;
	}

	/*
     * 交談模式
     */
	public enum Mode {
		/**
		 * Fido2使用Activity與用戶交談
		 */
		ACTIVITY,
		/**
		 * 使用FIDO2SDK通訊服務與用戶互動 (server模式)
		 */
		SERVICE,
		/**
		 * 使用FIDO2SDK通訊服務與用戶互動 (server+account模式)
		 */
		SERVICE_ACCOUNT
	}

	/**
	 * 判斷驗證器是否可用
	 * @param context
	 * @param capacity 驗證器能力
	 * @param callback 回調
	 */
	public void isAuthenticatorCapacityAvailable(Context context, AuthenticatorCapacity capacity, Fido2Result<Boolean> callback) {
		Fido2Utils.logInfo(TAG,"isAuthenticatorAvailable 2.0.9");
		Fido2Utils.requireNonNull(context);
		Fido2Utils.requireNonNull(callback);
		String authType;
		// Only the two platform capacities get their own authType. Both CROSS_PLATFORM values
		// share the default, so they differ only in the version check below.
		switch (capacity){
			case PLATFORM_DEVICE: {
				authType = "51";
				break;
			}
			case PLATFORM_PASSKEY: {
				authType = "54";
				break;
			}
			default: {
				// 外部驗證器與跨平台混合式
				authType = "50";
				break;
			}
		}

		//查詢手機裝置上的驗證器
		mController.queryAuthenticators(context, new Fido2Callback<List<Authenticator>>() {
			@Override
			public void onFidoSuccess(List<Authenticator> value) {
				boolean res = false;
				if(value == null){
					//找不到驗證器，或者非支援的FIDO2驗證器
					callback.onFidoResult(res);
					return;
				}
				// The first authenticator whose authType matches decides the answer; later matches
				// are never examined.
				for (Authenticator authenticator : value) {
					res = authType.equals(authenticator.getAuthType());
					if(res){
						//僅 CROSS_PLATFORM_HYBRID 才需要檢查版本，其他只要有，則回傳true即可，
						if(capacity == AuthenticatorCapacity.CROSS_PLATFORM_HYBRID && Integer.parseInt(authenticator.getClientVersion()) < 200){
							callback.onFidoResult(false);
							return;
						}
						callback.onFidoResult(true);
						return;
					}
				}
				// Reached with false when the list is empty or nothing matches.
				callback.onFidoResult(res);
			}

			// Any query failure is reported as false, and the code and message are dropped.
			@Override
			public void onFidoFailed(int code, String message) {
				//發生錯誤
				callback.onFidoResult(false);
			}
		});
	}


	public enum AuthenticatorCapacity {
		/**
		 * 內建驗證器 (傳統 Fido)
		 */
		PLATFORM_DEVICE,

		/**
		 * 內建驗證器 (無密碼金鑰)
		 */
		PLATFORM_PASSKEY,

		/**
		 * 外部驗證器
		 */
		CROSS_PLATFORM_EXTERN,

		/**
		 * 跨平台混合式
		 */
		CROSS_PLATFORM_HYBRID;
	}



}
