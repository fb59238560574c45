package com.normelia.fido2.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of a chain of holders: it has no holder above it and collects the top-level items, which
 * are encoded one after another.
 */
public class CborArrayRoot extends ValueHolder<CborArrayRoot> {
    public final List<DataItem> items = new ArrayList<>();

    public CborArrayRoot() {
        super(null);
    }
}
