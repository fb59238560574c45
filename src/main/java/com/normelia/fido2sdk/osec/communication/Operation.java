/*
 * Two operations, each with a lowercase string in its name field: "reg" and "sign".
 */
package com.normelia.fido2sdk.osec.communication;

public enum Operation {
    /**
     * register
     */
    REG("reg"),

    /**
     * sign
     */
    SIGN("sign");

    public final String name;

    Operation(String name) {
        this.name = name;
    }
}
