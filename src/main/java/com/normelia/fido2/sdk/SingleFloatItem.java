package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.SpecialType;

/**
 * A single-precision float (0xFA and four bytes).
 */
public class SingleFloatItem extends FloatItem {
    public SingleFloatItem(float value) {
        super(SpecialType.IEEE_754_SINGLE_PRECISION_FLOAT, value);
    }
}
