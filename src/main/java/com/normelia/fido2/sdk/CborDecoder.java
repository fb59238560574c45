package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.AdditionalInformation;
import com.normelia.fido2sdk.cbor.model.MajorType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one reader per major type, all reading from the same stream passed in the constructor,
 * and builds strings, arrays, maps and tagged items from what they read.
 */
public class CborDecoder {
    public final InputStream stream;
    // reader for each major type
    public final UnsignedIntegerReader uintReader;
    public final NegativeIntegerReader negIntReader;
    public final ByteStringReader bytesReader;
    public final TextStringReader textReader;
    public final ArrayReader arrayReader;
    public final MapReader mapReader;
    public final TagReader tagReader;
    public final SpecialReader specialReader; // type 7

    public CborDecoder(InputStream stream) {
        this.stream = stream;
        uintReader = new UnsignedIntegerReader(this, stream);
        negIntReader = new NegativeIntegerReader(this, stream);
        bytesReader = new ByteStringReader(this, stream);
        textReader = new TextStringReader(this, stream);
        arrayReader = new ArrayReader(this, stream);
        mapReader = new MapReader(this, stream);
        tagReader = new TagReader(this, stream);
        specialReader = new SpecialReader(this, stream);
    }

    /**
     * Decodes every top-level item in the bytes. Null bytes hold no items, so a missing extension
     * reads as empty.
     */
    public static List<DataItem> decode(byte[] bytes) throws CborException {
        List<DataItem> items = new ArrayList<>();
        if (bytes == null) {
            return items;
        }
        CborDecoder decoder = new CborDecoder(new ByteArrayInputStream(bytes));
        DataItem item;
        while ((item = decoder.decodeNext()) != null) {
            items.add(item);
        }
        return items;
    }

    /**
     * Decodes the next item, or returns null at the end of the stream.
     */
    public DataItem decodeNext() throws CborException {
        int initialByte;
        try {
            initialByte = stream.read();
        } catch (IOException e) {
            throw new CborException(e);
        }
        if (initialByte == -1) {
            return null;
        }
        boolean indefinite = AdditionalInformation.ofByte(initialByte) == AdditionalInformation.INDEFINITE;
        // Case numbers follow the declaration order of the major type enum, as in CborEncoder.
        switch (MajorType.ofByte(initialByte).ordinal()) {
            case 1:
                if (indefinite) {
                    throw new CborException("Indefinite length integer");
                }
                return uintReader.readUnsigned(initialByte);
            case 2:
                if (indefinite) {
                    throw new CborException("Indefinite length integer");
                }
                return negIntReader.readNegative(initialByte);
            case 3: {
                ByteStringItem byteString;
                if (indefinite) {
                    // Definite chunks up to the break, joined into one item.
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataItem chunk;
                    while (!SpecialItem.BREAK.equals(chunk = decodeRequired())) {
                        if (chunk.majorType != MajorType.BYTE_STRING || ((ByteStringItem) chunk).indefinite) {
                            throw new CborException("Wrong chunk in indefinite byte string");
                        }
                        byte[] chunkBytes = ((ByteStringItem) chunk).getBytes();
                        bytes.write(chunkBytes, 0, chunkBytes.length);
                    }
                    byteString = new ByteStringItem(bytes.toByteArray());
                    byteString.indefinite = true;
                } else {
                    byteString = new ByteStringItem(readBytes(bytesReader, readLength(bytesReader, initialByte)));
                }
                return byteString;
            }
            case 4: {
                TextItem text;
                if (indefinite) {
                    StringBuilder value = new StringBuilder();
                    DataItem chunk;
                    while (!SpecialItem.BREAK.equals(chunk = decodeRequired())) {
                        if (chunk.majorType != MajorType.UNICODE_STRING || ((TextItem) chunk).indefinite) {
                            throw new CborException("Wrong chunk in indefinite text string");
                        }
                        value.append(((TextItem) chunk).value);
                    }
                    text = new TextItem(value.toString());
                    text.indefinite = true;
                } else {
                    byte[] bytes = readBytes(textReader, readLength(textReader, initialByte));
                    text = new TextItem(new String(bytes, TextStringReader.UTF8));
                }
                return text;
            }
            case 5: {
                ArrayItem array = new ArrayItem();
                if (indefinite) {
                    // The break is kept as the last item, so encoding the array writes it again.
                    array.indefinite = true;
                    DataItem item;
                    do {
                        item = decodeRequired();
                        array.add(item);
                    } while (!SpecialItem.BREAK.equals(item));
                } else {
                    long count = readLength(arrayReader, initialByte);
                    for (long i = 0; i < count; i++) {
                        array.add(decodeRequired());
                    }
                }
                return array;
            }
            case 6: {
                // MapEncoder writes the break of an indefinite map itself, so it is not kept here.
                MapItem map = new MapItem();
                if (indefinite) {
                    map.indefinite = true;
                    DataItem key;
                    while (!SpecialItem.BREAK.equals(key = decodeRequired())) {
                        map.put(key, decodeRequired());
                    }
                } else {
                    long count = readLength(mapReader, initialByte);
                    for (long i = 0; i < count; i++) {
                        DataItem key = decodeRequired();
                        map.put(key, decodeRequired());
                    }
                }
                return map;
            }
            case 7: {
                if (indefinite) {
                    throw new CborException("Indefinite length tag");
                }
                TagItem tag = tagReader.readTag(initialByte);
                DataItem item = decodeRequired();
                if (SpecialItem.BREAK.equals(item)) {
                    throw new CborException("Tag without following data item");
                }
                if (item instanceof SimpleValueItem) {
                    // The shared constants must stay untagged, so a tagged simple value gets its own item.
                    item = new SimpleValueItem(((SimpleValueItem) item).simpleValue);
                }
                item.tag = tag;
                return item;
            }
            case 8:
                return specialReader.readItem(initialByte);
            default:
                throw new CborException("Unknown major type");
        }
    }

    /**
     * Like decodeNext, but the end of the stream is an error: an item was announced and is missing.
     */
    public DataItem decodeRequired() throws CborException {
        DataItem item = decodeNext();
        if (item == null) {
            throw new CborException("Unexpected end of stream");
        }
        return item;
    }

    /**
     * Lengths and counts read as a long; one of 2^63 or more comes out negative and cannot be met.
     */
    public long readLength(CborReader<?> reader, int initialByte) throws CborException {
        long length = reader.readLong(initialByte);
        if (length < 0) {
            throw new CborException("Length too large");
        }
        return length;
    }

    /**
     * Reads byte by byte, so a length longer than the input fails at its end rather than allocating
     * the whole length first.
     */
    public byte[] readBytes(CborReader<?> reader, long length) throws CborException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (long i = 0; i < length; i++) {
            bytes.write(reader.readByte());
        }
        return bytes.toByteArray();
    }
}
