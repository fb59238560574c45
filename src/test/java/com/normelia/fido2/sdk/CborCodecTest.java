/*
 * Checks CborEncoder and CborDecoder against each other: items built with the small helpers must
 * encode to given hex, and that hex must decode back to equal items. The helpers hex, encode, u,
 * t, arr and map are also used by the other test classes to build CBOR inputs. Further tests cover
 * the paths for bignums, indefinite-length strings and tagged simple values, and check that
 * reserved, truncated or malformed input and an unallocated special value throw CborException.
 */
package com.normelia.fido2.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.SpecialType;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Collections;
import java.util.List;

/** Encoder and decoder against the examples of RFC 8949 Appendix A. */
public class CborCodecTest {
    /**
     * 2^64 is one past the largest unsigned value an 8-byte argument can hold.
     */
    static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

    /**
     * Two characters per byte; a trailing odd character is ignored by the integer division, and
     * non-hex characters throw NumberFormatException.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * All items go into one stream in order, so a BREAK passed after an item closes it; lowercase
     * matches the literals.
     */
    static String encode(DataItem... items) throws CborException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CborEncoder encoder = new CborEncoder(out);
        for (DataItem item : items) {
            encoder.encode(item);
        }
        return ByteUtils.toHex(out.toByteArray()).toLowerCase();
    }

    static DataItem u(long v) { return new UnsignedItem(v); }
    static DataItem t(String v) { return new TextItem(v); }

    /**
     * An indefinite array needs the caller to add SpecialItem.BREAK as its last item, as in the
     * examples.
     */
    static ArrayItem arr(boolean indefinite, DataItem... items) {
        ArrayItem array = new ArrayItem();
        array.indefinite = indefinite;
        for (DataItem item : items) {
            array.add(item);
        }
        return array;
    }

    /**
     * Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException.
     */
    static MapItem map(boolean indefinite, DataItem... keysAndValues) {
        MapItem map = new MapItem();
        map.indefinite = indefinite;
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Sets the tag on the item itself and returns it, so tagging a shared constant such as
     * SimpleValueItem.TRUE would tag it everywhere.
     */
    static DataItem tagged(long tag, DataItem item) {
        item.tag = new TagItem(tag);
        return item;
    }

    @Test
    public void encoderAndDecoderAgreeOnSpecificationExamples() throws CborException {
        SpecialItem brk = SpecialItem.BREAK;
        // Each row pairs the expected hex with the item built to match it.
        Object[][] examples = {
                {"00", u(0)}, {"17", u(23)}, {"1818", u(24)}, {"1903e8", u(1000)},
                {"1a000f4240", u(1000000)}, {"1b000000e8d4a51000", u(1000000000000L)},
                {"1bffffffffffffffff", new UnsignedItem(TWO_64.subtract(BigInteger.ONE))},
                {"20", new NegativeInteger(-1)}, {"3863", new NegativeInteger(-100)},
                {"3903e7", new NegativeInteger(-1000)}, {"3bffffffffffffffff", new NegativeInteger(TWO_64.negate())},
                {"40", new ByteStringItem(new byte[0])}, {"4401020304", new ByteStringItem(hex("01020304"))},
                {"60", t("")}, {"6449455446", t("IETF")}, {"62c3bc", t("\u00fc")}, {"64f0908591", t("\ud800\udd51")},
                {"80", arr(false)}, {"8301820203820405", arr(false, u(1), arr(false, u(2), u(3)), arr(false, u(4), u(5)))},
                // definite maps come out in canonical key order whatever order they were filled in
                {"a201020304", map(false, u(3), u(4), u(1), u(2))},
                {"a26161016162820203", map(false, t("b"), arr(false, u(2), u(3)), t("a"), u(1))},
                {"c074323031332d30332d32315432303a30343a30305a", tagged(0, t("2013-03-21T20:04:00Z"))},
                {"d74401020304", tagged(23, new ByteStringItem(hex("01020304")))},
                {"f4", SimpleValueItem.FALSE}, {"f5", SimpleValueItem.TRUE}, {"f6", SimpleValueItem.NULL}, {"f7", SimpleValueItem.UNDEFINED},
                {"f0", new SimpleValueItem(16)}, {"f8ff", new SimpleValueItem(255)},
                {"f90000", new HalfFloatItem(0f)}, {"f98000", new HalfFloatItem(-0f)}, {"f93e00", new HalfFloatItem(1.5f)},
                {"f97bff", new HalfFloatItem(65504f)}, {"f90001", new HalfFloatItem(5.960464477539063e-8f)},
                {"f90400", new HalfFloatItem(0.00006103515625f)}, {"f9c400", new HalfFloatItem(-4f)},
                {"f97c00", new HalfFloatItem(Float.POSITIVE_INFINITY)}, {"f9fc00", new HalfFloatItem(Float.NEGATIVE_INFINITY)},
                {"fa47c35000", new SingleFloatItem(100000f)}, {"fa7f7fffff", new SingleFloatItem(3.4028234663852886e+38f)},
                {"fb3ff199999999999a", new DoubleItem(1.1)}, {"fb7e37e43c8800759c", new DoubleItem(1.0e+300)},
                {"fbc010666666666666", new DoubleItem(-4.1)},
                // an indefinite array keeps its break as the last item; a map writes its own
                {"9f018202039f0405ffff", arr(true, u(1), arr(false, u(2), u(3)), arr(true, u(4), u(5), brk), brk)},
                {"bf61610161629f0203ffff", map(true, t("a"), u(1), t("b"), arr(true, u(2), u(3), brk))},
                {"bf6346756ef563416d7421ff", map(true, t("Fun"), SimpleValueItem.TRUE, t("Amt"), new NegativeInteger(-2))},
                {"bfff", map(true)}, {"ff", brk},
        };
        for (Object[] example : examples) {
            String bytes = (String) example[0];
            // Encoding must give exactly these bytes, including the chosen argument width.
            assertEquals(bytes, encode((DataItem) example[1]));
            // decode returns a list, so the single built item is wrapped for comparison; equality
            // includes tags and the indefinite flag.
            assertEquals(bytes, Collections.singletonList(example[1]), CborDecoder.decode(hex(bytes)));
        }
        // Examples checked by decoding and encoding back.
        String[] others = {"f97e00", "fa7fc00000", "fb7ff8000000000000", "c11a514b67b0", "c1fb41d452d9ec200000",
                "d818456449455446", "d82076687474703a2f2f7777772e6578616d706c652e636f6d",
                "98190102030405060708090a0b0c0d0e0f101112131415161718181819",
                "a56161614161626142616361436164614461656145", "826161a161626163", "9fff",
                "9f01820203820405ff", "83018202039f0405ff", "83019f0203ff820405", "826161bf61626163ff",
                "9f0102030405060708090a0b0c0d0e0f101112131415161718181819ff"};
        for (String bytes : others) {
            assertEquals(bytes, encode(CborDecoder.decode(hex(bytes)).toArray(new DataItem[0])));
        }
    }

    @Test
    public void bignumsAndIndefiniteStringsTakeTheirOwnPaths() throws CborException {
        // 2^64 and -2^64 - 1 no longer fit 8 bytes: tags 2 and 3 over the magnitude's bytes
        assertEquals("c249010000000000000000", encode(new UnsignedItem(TWO_64)));
        assertEquals("c349010000000000000000", encode(new NegativeInteger(TWO_64.negate().subtract(BigInteger.ONE))));
        // Decoding gives back a tagged byte string rather than an unsigned item, so the value is
        // rebuilt from the magnitude bytes.
        DataItem bignum = CborDecoder.decode(hex("c249010000000000000000")).get(0);
        assertEquals(2L, bignum.tag.tag);
        // The magnitude's first byte is 0x01, so BigInteger reads it as positive.
        assertEquals(TWO_64, new BigInteger(((ByteStringItem) bignum).getBytes()));

        // chunks are joined; the encoder writes one chunk and leaves the break to the caller
        ByteStringItem bytes = (ByteStringItem) CborDecoder.decode(hex("5f42010243030405ff")).get(0);
        // The decoded item remembers it was indefinite even though its chunks are joined.
        assertTrue(bytes.indefinite);
        assertArrayEquals(hex("0102030405"), bytes.getBytes());
        // Five joined bytes are written as one chunk of length 5, and the BREAK passed after it
        // closes the string.
        assertEquals("5f450102030405ff", encode(bytes, SpecialItem.BREAK));
        TextItem text = (TextItem) CborDecoder.decode(hex("7f657374726561646d696e67ff")).get(0);
        assertTrue(text.indefinite);
        assertEquals("streaming", text.value);
        // The two text chunks come back as one nine-byte chunk.
        assertEquals("7f6973747265616d696e67ff", encode(text, SpecialItem.BREAK));

        // a tagged simple value gets its own item, leaving the shared constant untagged
        assertEquals(1L, CborDecoder.decode(hex("c1f5")).get(0).tag.tag);
        // Shared constants must stay untagged, or every later use of TRUE would carry tag 1.
        assertNull(SimpleValueItem.TRUE.tag);
    }

    @Test
    public void reservedTruncatedAndMalformedInputFails() {
        // Each string must fail on its own: grouped by reserved values, misplaced indefinite
        // lengths, truncation, a missing break and wrong chunk types or a tagged break.
        String[] bad = {
                "1c", "3d", "5e", "7e01", "9c", "bd", "dc", "fc", "fd", "fe", // reserved additional information
                "1f", "3f", "df01",                                         // indefinite where none is allowed
                "18", "1903", "1a000f42", "1b000000e8d4a510", "44010203", "62c3", "830102", "a2010203",
                "c0", "f900", "fa47c350", "fb3ff1999999", "f8",             // truncated
                "9f01", "bf6161", "5f4101", "7f6161",                       // indefinite without break
                "5f01ff", "7f4101ff", "c0ff",                               // wrong chunk, tagged break
        };
        // Any input that decodes instead of throwing fails the test, naming the input and what it
        // became.
        for (String bytes : bad) {
            try {
                List<DataItem> items = CborDecoder.decode(hex(bytes));
                fail(bytes + " decoded to " + items);
            } catch (CborException expected) {
            }
        }
        try {
            // The encoder must refuse an unallocated special value rather than write some byte for
            // it.
            encode(new SpecialItem(SpecialType.UNALLOCATED));
            fail();
        } catch (CborException expected) {
        }
    }
}
