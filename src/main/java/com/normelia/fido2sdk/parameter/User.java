package com.normelia.fido2sdk.parameter;

/**
 * The user account of a registration. The argument order is (id bytes, displayName, name). The id
 * array is kept by reference, without a copy.
 */
public class User {
    /**
     * Get the byte-array of user handle
     */
    public byte[] id;

    /**
     * Get the user display name
     */
    public String displayName;

    /**
     * Get the user name
     */
    public String name;

    public User(byte[] id, String displayName, String name) {
        this.id = id;
        this.displayName = displayName;
        this.name = name;
    }

    public byte[] getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }
}
