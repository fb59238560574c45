/*
 * Writes DataItem trees to an output stream in CBOR binary form. The constructor builds one
 * encoder per major type, all sharing the same stream and a back-reference to this encoder.
 * encode() writes an item's tag first and then hands the item to the encoder chosen by its major
 * type. Nested items can be encoded through the shared reference.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;

import java.io.OutputStream;
import java.util.Objects;

public class CborEncoder {
    // encoder for each major type
    public final UnsignedIntEncoder uintEncoder;
    public final NegativeIntegerEncoder negIntEncoder;
    public final ByteStringEncoder bytesEncoder;
    public final StringEncoder textEncoder;
    public final ArrayEncoder arrayEncoder;
    public final MapEncoder mapEncoder;
    public final TagEncoder tagEncoder;
    public final SpecialEncoder specialEncoder; // type 7

    public CborEncoder(OutputStream ostream) {
        // Fails before any sub-encoder is built, so no encoder ever holds a null stream.
        Objects.requireNonNull(ostream);
        uintEncoder = new UnsignedIntEncoder(this, ostream);
        negIntEncoder = new NegativeIntegerEncoder(this, ostream);
        bytesEncoder = new ByteStringEncoder(this, ostream);
        textEncoder = new StringEncoder(this, ostream);
        arrayEncoder = new ArrayEncoder(this, ostream);
        mapEncoder = new MapEncoder(this, ostream);
        tagEncoder = new TagEncoder(this, ostream);
        specialEncoder = new SpecialEncoder(this, ostream);
    }

    /**
     * Get the corresponding binary encoder according to the type
     * 
     * @param item
     * @throws CborException
     */

    public void encode(DataItem item) throws CborException {
        // A null item is written as SimpleValueItem.NULL instead of throwing.
        if (item == null) {
            item = SimpleValueItem.NULL;
        }
        if (item.tag != null) { // write the item's tag first
            // The tag bytes must precede the item's own bytes, so this happens before the switch.
            tagEncoder.encode(item.tag);
        }
        // Ordinals 1 to 8 map to the encoders; ordinal 0, or any other value, reaches the default
        // branch and throws.
        switch (item.majorType.ordinal()) {
            case 1:
                uintEncoder.encode((UnsignedItem) item);
                break;
            case 2:
                negIntEncoder.encodeNegativeInteger((NegativeInteger) item);
                break;
            case 3:
                bytesEncoder.writeByteString((ByteStringItem) item);
                break;
            case 4:
                textEncoder.encode((TextItem) item);
                break;
            case 5:
                arrayEncoder.writeArray((ArrayItem) item);
                break;
            case 6:
                mapEncoder.encodeMap((MapItem) item);
                break;
            case 7:
                tagEncoder.encode((TagItem) item);
                break;
            case 8:
                specialEncoder.encode((SpecialItem) item);
                break;
            default:
                throw new CborException("Unknown major type");
        }
    }
}
