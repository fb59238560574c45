/*
 * Wraps another ValueHolder together with a MapItem, so that holders can nest.
 */
package com.normelia.fido2.sdk;

public class ChainedHolder<T extends ValueHolder<?>> extends ValueHolder<T> {
    public final MapItem map;

    public ChainedHolder(T value, MapItem map) {
        super(value);
        this.map = map;
    }

}
