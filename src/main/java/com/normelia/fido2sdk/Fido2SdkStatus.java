/*
 * Fixed table of SDK status codes, numbered one after another from 500 to 513, each with an
 * English message template. getCode gives the number, e.g. the 505 used for request parse
 * failures, and getMessage returns or formats the template.
 */
package com.normelia.fido2sdk;

/**
 * Fido2狀態碼列表
 */
public enum Fido2SdkStatus {
	/**
	 *  SDK error.
	 */
	SDK_ERROR(500, "fido2sdk run error:%1$s"),

	/**
	 *  not supported.
	 */
	NO_SUPPORT(501, "not supported, because %1$s"),

	/**
	 * 發生認證逾時
	 */
	TIMEOUT(502, "time out"),

	/**
	 * 使用者取消動作。
	 */
	USER_CANCEL(503, "user cancel"),

	/**
	 * Not security.
	 */
	NOT_SECURITY(504, "not security"),

	/**
	 *  Convert error.
	 */
	ERROR_REQUEST_CONVERT(505, "convert Fido2Request error:%1$s"),

	/**
	 *  request parameter error.
	 */
	ERROR_REQUEST_PARAMETER(506, "request parameter error:%1$s"),

	/**
	 *  fido2 response error.
	 */
	ERROR_RESPONSE_FIDO2(507, "fido2 response error:%1$s"),

	/**
	 *  fido2 response parse error.
	 */
	ERROR_RESPONSE_PARSE(508, "fido2 response parse error:%1$s"),

	/**
	 * 已經註冊
	 */
	REPEAT_REGISTRATION(509, "Already registered, please do not register again."),

	/**
	 * 還未註冊
	 */
	NOT_REGISTERED(510, "Not yet registered, please register first."),

	/**
	 * 找不到憑證
	 */
	NOT_CREDENTIALS(511, "credentials not found"),

	/**
	 * 使用者驗證不符。
	 */
	UV_MISMATCH(512,"user verification mismatch"),

	/**
	 * 請稍後再試
	 */
	AGAIN_LATER(513, "Please try again later");

	/**
	 *代碼
	 */
	private final int code;
	/**
	 *訊息
	 */
	private final String message;

	Fido2SdkStatus(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Fills the %1$s placeholders through String.format, e.g. SDK_ERROR.getMessage("x") gives
	 * "fido2sdk run error:x", while getMessage() with no arguments returns the raw template.
	 */
	public String getMessage(Object... formatArgs) {
		return String.format(message, formatArgs);
	}
}
