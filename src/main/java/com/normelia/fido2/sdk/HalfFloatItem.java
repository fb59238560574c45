package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.model.SpecialType;

/**
 * A half-precision float (0xF9 and two bytes), held as a float.
 */
public class HalfFloatItem extends FloatItem {
    public HalfFloatItem(float value) {
        super(SpecialType.IEEE_754_HALF_PRECISION_FLOAT, value);
    }
}
