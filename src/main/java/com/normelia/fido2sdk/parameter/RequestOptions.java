package com.normelia.fido2sdk.parameter;

import java.util.HashMap;
import java.util.Map;

/**
 * timeoutSeconds is a boxed Double, so null means unset.
 */
public abstract class RequestOptions {

    /**
     * App Origin.
     */
    public String origin;

    /**
     * Specify timeout of this request, in seconds.
     */
    public Double timeoutSeconds;

    /**
     * Options map containing hardware options. It is created if not set, else the content is preserved.
     */
    public Map<String, Object> options;

    /**
     * Get the App Origin.
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * get the timeout (in seconds)
     */
    public Double getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * set asset link in HW option
     */
    public void setHwOptions() {
        // The map is created only when absent, so entries already in it survive and only
        // asset_link is overwritten.
        if (options == null) {
            options = new HashMap<>();
        }
        options.put("asset_link", true);
    }

    /**
     * set App Origin
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * set the timeout (in seconds)
     */
    public void setTimeoutSeconds(Double timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * set HW option, for special use only
     */
    public void setHwOptions(Map<String, Object> options) {
        // Replaces the whole map, dropping the asset_link entry set at construction. A null
        // argument is stored as null.
        this.options = options;
    }
}
