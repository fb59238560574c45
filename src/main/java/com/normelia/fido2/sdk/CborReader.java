/*
 * Base for readers that pull CBOR from an input stream and decode the integer argument that
 * follows an initial byte. Subclasses share the decoder context and stream. readByte() supplies
 * every byte, and readLong()/readBigInteger() pick how many bytes to read from the initial byte's
 * additional information. The multi-byte reads depend on calls being made in big-endian order.
 */
package com.normelia.fido2.sdk;

import com.normelia.fido2sdk.cbor.CborException;
import com.normelia.fido2sdk.cbor.model.AdditionalInformation;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public abstract class CborReader<T> {
    /**
     * Decoder that owns this reader; subclasses use it to reach other readers.
     */
    public final CborDecoder context;
    /**
     * Stream shared with the decoder; every read advances it.
     */
    public final InputStream stream;

    public CborReader(CborDecoder context, InputStream stream) {
        this.context = context;
        this.stream = stream;
    }

    /**
     * read byte from stream
     * 
     * @return byte
     * @throws CborException
     */
    public int readByte() throws CborException {
        // Turns end of stream (-1) into a CborException, so callers never see -1 as a byte value.
        try {
            int b = stream.read();
            if (b == -1)
                throw new IOException("Unexpected end of stream");
            return b;
        } catch (IOException e) {
            throw new CborException(e);
        }
    }

    /**
     * read big integer from stream
     * 
     * @param initialByte
     * @return big integer
     * @throws CborException
     */
    public BigInteger readBigInteger(int initialByte) throws CborException {
        // ordinals: 0 immediate, 1/2/3/4 one/two/four/eight following bytes, 6 indefinite length
        switch (AdditionalInformation.ofByte(initialByte).ordinal()) {
            // The value sits in the low five bits of the initial byte, for example 0x0A & 31 = 10.
            case 0:
                return BigInteger.valueOf(initialByte & 31);
            case 1:
                return BigInteger.valueOf(readByte());
            case 2:
                // Java evaluates operands left to right, so the first byte read becomes the high
                // byte: bytes 0x01 0xF4 give (1 << 8) | 244 = 500.
                return BigInteger.valueOf((long) (readByte() << 8) | readByte());
            case 3: {
                // The first two bytes fill bits 31 to 16. The third byte is shifted by 8 and the
                // fourth is ORed in last, so they are still read in order.
                long i = (long) readByte() << 24 | (long) readByte() << 16;
                return BigInteger.valueOf((long) readByte() << 8 | i | readByte());
            }
            case 4:
                // Building the value with BigInteger keeps an eight-byte value whose top bit is
                // set positive. For example, 0xFF followed by seven zero bytes gives 2^63 + ...
                // rather than a negative number.
                return BigInteger.ZERO.or(BigInteger.valueOf(readByte()).shiftLeft(56))
                        .or(BigInteger.valueOf(readByte()).shiftLeft(48))
                        .or(BigInteger.valueOf(readByte()).shiftLeft(40))
                        .or(BigInteger.valueOf(readByte()).shiftLeft(32))
                        .or(BigInteger.valueOf(readByte()).shiftLeft(24))
                        .or(BigInteger.valueOf(readByte()).shiftLeft(16))
                        .or(BigInteger.valueOf(readByte()).shiftLeft(8))
                        .or(BigInteger.valueOf(readByte()).shiftLeft(0));
            case 6:
                // -1 marks indefinite length; it can't collide with a real length, because lengths
                // decoded here are never negative.
                return BigInteger.valueOf(-1L);
            default:
                // Any other ordinal, including ordinal 5, is reserved and rejected.
                throw new CborException("Reserved additional information");
        }
    }

    /**
     * read long integer from stream
     * 
     * @param initialByte
     * @return integer
     * @throws CborException
     */
    public long readLong(int initialByte) throws CborException {
        // ordinals: 0 immediate, 1/2/3/4 one/two/four/eight following bytes, 6 indefinite length
        switch (AdditionalInformation.ofByte(initialByte).ordinal()) {
            case 0:
                // Same immediate case as in readBigInteger, but returned as a primitive.
                return initialByte & 31;
            case 1:
                return readByte();
            case 2:
                return (long) (readByte() << 8) | readByte();
            case 3: {
                long i = (long) readByte() << 24 | (long) readByte() << 16;
                return (long) readByte() << 8 | i | readByte();
            }
            case 4: {
                // Eight bytes fill all 64 bits, so a first byte of 0x80 or more yields a negative
                // long, unlike readBigInteger.
                long i = (long) readByte() << 56 | (long) readByte() << 48 | (long) readByte() << 40
                        | (long) readByte() << 32 | (long) readByte() << 24 | (long) readByte() << 16;
                return (long) readByte() << 8 | i | readByte();
            }
            case 6:
                // Indefinite length is signalled by -1 rather than by an exception.
                return -1L;
            default:
                throw new CborException("Reserved additional information");
        }
    }
}
