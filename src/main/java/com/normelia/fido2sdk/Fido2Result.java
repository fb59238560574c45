package com.normelia.fido2sdk;

/**
 * Fido2結果回調
 */
public interface Fido2Result<T> {

	/**
	 * Fido2结果回调接口
	 * @param t 结果
	 */
    void onFidoResult(T t);
}
