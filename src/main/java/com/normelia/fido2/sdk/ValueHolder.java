/*
 * Base for holders that carry one value fixed at construction.
 */
package com.normelia.fido2.sdk;

public abstract class ValueHolder<T> {
    public final T value;

    public ValueHolder(T value) {
        this.value = value;
    }
}
