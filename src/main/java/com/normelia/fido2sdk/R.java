package com.normelia.fido2sdk;

/**
 * App資源設定類別。
 */
public final class R {

    /**
     * 私有建構，不允許使用new創建物件
     */
    private R() {
    }
}
