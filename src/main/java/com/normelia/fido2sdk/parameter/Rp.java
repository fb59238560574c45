package com.normelia.fido2sdk.parameter;

/**
 * The relying party of a registration. The fields are sent to the FIDO client by name.
 */
public class Rp {
    /**
     * Get the RP ID
     */
    public String id;

    /**
     * Get the RP name
     */
    public String name;

    public Rp(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
