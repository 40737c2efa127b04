/*
 * Converts byte arrays to and from Base64 text using two lookup tables built once in the static
 * initializer. ENCODE_TABLE maps a 6-bit value to a character, and DECODE_TABLE maps a character
 * code below 128 back to its value, or to -1 when it has none. encode packs each 3 input bytes
 * into 4 table characters and pads a final partial group with PAD_CHAR. decode first compacts
 * whitespace out with removeWhitespace, then reverses the packing and checks the padding of the
 * final group. Both return null for null input, and decode also signals malformed input with null
 * rather than an exception.
 */
package com.pelbevio.common.util;

public final class Base64Codec {
    private static char PAD_CHAR = 61;
    /**
     * Indexed by character code and filled with -1 first, so every code not assigned below reads
     * as invalid. PAD_CHAR's code 61 is never assigned, so it also reads as invalid; that is how
     * decode routes padding into its final-group branch.
     */
    private static byte[] DECODE_TABLE = new byte[128];
    /**
     * Inverse of DECODE_TABLE: entry v holds the character whose DECODE_TABLE value is v, for
     * every v in 0..63.
     */
    private static char[] ENCODE_TABLE = new char[64];

    static {
        int i;

        for (i = 0; i < 128; ++i) {
            DECODE_TABLE[i] = (byte) -1;
        }

        // Codes 65–90 take values 0–25, 97–122 take 26–51 and 48–57 take 52–61. The loops run
        // downward, but each assignment depends only on i, so the order has no effect.
        for (i = 90; i >= 65; --i) {
            DECODE_TABLE[i] = (byte) (i - 65);
        }

        for (i = 122; i >= 97; --i) {
            DECODE_TABLE[i] = (byte) (i - 97 + 26);
        }

        for (i = 57; i >= 48; --i) {
            DECODE_TABLE[i] = (byte) (i - 48 + 52);
        }

        DECODE_TABLE[43] = 62;
        DECODE_TABLE[47] = 63;

        for (i = 0; i <= 25; ++i) {
            ENCODE_TABLE[i] = (char) (65 + i);
        }

        i = 26;

        int j;
        for (j = 0; i <= 51; ++j) {
            ENCODE_TABLE[i] = (char) (97 + j);
            ++i;
        }

        i = 52;

        for (j = 0; i <= 61; ++j) {
            ENCODE_TABLE[i] = (char) (48 + j);
            ++i;
        }

        ENCODE_TABLE[62] = 43;
        ENCODE_TABLE[63] = 47;
    }

    private static boolean isWhitespace(char characterCode) {
        return characterCode == 32 || characterCode == 13
                || characterCode == 10 || characterCode == 9;
    }

    private static boolean isPad(char characterCode) {
        return characterCode == PAD_CHAR;
    }

    private static boolean isInvalidBase64Char(char characterCode) {
        // The >= 128 test must come first, because DECODE_TABLE has only 128 entries and a larger
        // code would index past its end.
        return characterCode >= 128 || DECODE_TABLE[characterCode] == -1;
    }

    public static String encode(byte[] binaryData) {
        if (binaryData == null) {
            return null;
        }
        // The output holds ceil(bits / 24) groups of four characters. For example, 5 bytes give 40
        // bits: one full triplet, a 16-bit remainder, 2 quartets and 8 characters.
        int lengthDataBits = binaryData.length * 8;
        if (lengthDataBits == 0) {
            return "";
        }

        int fewerThan24bits = lengthDataBits % 24;
        int numberTriplets = lengthDataBits / 24;
        int numberQuartet = (fewerThan24bits != 0) ? (numberTriplets + 1)
                : numberTriplets;
        char[] encodedData = new char[numberQuartet * 4];
        byte k = 0;
        byte l = 0;

        int encodedIndex = 0;
        int dataIndex = 0;
        int i = 0;
        for (; i < numberTriplets; ++i) {
            byte val1;
            byte val2;
            byte val3;
            val1 = binaryData[dataIndex++];
            val2 = binaryData[dataIndex++];
            val3 = binaryData[dataIndex++];

            // k keeps the low 2 bits of the first byte and l keeps the low 4 bits of the second;
            // they become the high parts of the second and third 6-bit indices.
            l = (byte) (val2 & 0xF);
            k = (byte) (val1 & 3);

            // Java bytes are signed, so >> copies the sign bit in; for a negative byte the XOR
            // clears those copied bits and leaves only the shifted data bits. For 0xFF, val1 >> 2
            // is -1, and XOR 0xC0 then the byte cast gives 63, the top six bits of 11111111.
            byte val4 = (val1 & 0xFFFFFF80) == 0 ? (byte) (val1 >> 2)
                    : (byte) (val1 >> 2 ^ 0xC0);
            // The same correction yields the high 4 bits of the second byte (0–15) and the high 2
            // bits of the third (0–3).
            byte val5 = (val2 & 0xFFFFFF80) == 0 ? (byte) (val2 >> 4)
                    : (byte) (val2 >> 4 ^ 0xF0);
            byte val6 = (val3 & 0xFFFFFF80) == 0 ? (byte) (val3 >> 6)
                    : (byte) (val3 >> 6 ^ 0xFC);

            // Index 1 is byte one's top 6 bits; index 2 is k shifted above byte two's high nibble;
            // index 3 is l shifted above byte three's top 2 bits; index 4 is byte three's low 6
            // bits. Each index stays within 0..63.
            encodedData[encodedIndex++] = ENCODE_TABLE[val4];
            encodedData[encodedIndex++] = ENCODE_TABLE[val5 | k << 4];
            encodedData[encodedIndex++] = ENCODE_TABLE[l << 2 | val6];
            encodedData[encodedIndex++] = ENCODE_TABLE[val3 & 0x3F];
        }

        byte val1;
        byte val5;

        // One leftover byte yields two indices plus two pad characters, and k << 4 leaves the low
        // 4 bits zero, which decode later requires. For the single byte 0xFF, the indices are 63
        // and 48.
        if (fewerThan24bits == 8) {
            val1 = binaryData[dataIndex];
            k = (byte) (val1 & 3);

            byte val4 = (val1 & 0xFFFFFF80) == 0 ? (byte) (val1 >> 2)
                    : (byte) (val1 >> 2 ^ 0xC0);
            encodedData[encodedIndex++] = ENCODE_TABLE[val4];
            encodedData[encodedIndex++] = ENCODE_TABLE[k << 4];
            encodedData[encodedIndex++] = PAD_CHAR;
            encodedData[encodedIndex++] = PAD_CHAR;
        } else if (fewerThan24bits == 16) {
            val1 = binaryData[dataIndex];
            val5 = binaryData[dataIndex + 1];

            l = (byte) (val5 & 0xF);
            k = (byte) (val1 & 3);

            byte val4 = (val1 & 0xFFFFFF80) == 0 ? (byte) (val1 >> 2)
                    : (byte) (val1 >> 2 ^ 0xC0);
            val5 = (val5 & 0xFFFFFF80) == 0 ? (byte) (val5 >> 4)
                    : (byte) (val5 >> 4 ^ 0xF0);

            encodedData[encodedIndex++] = ENCODE_TABLE[val4];
            encodedData[encodedIndex++] = ENCODE_TABLE[val5 | k << 4];
            encodedData[encodedIndex++] = ENCODE_TABLE[l << 2];
            encodedData[encodedIndex++] = PAD_CHAR;
        }

        return new String(encodedData);
    }

    public static byte[] decode(String encoded) {
        if (encoded == null) {
            return null;
        }

        // toCharArray returns a fresh array, so removeWhitespace can compact it in place without
        // touching the caller's string; len then counts only the kept characters.
        char[] base64Data = encoded.toCharArray();

        int len = removeWhitespace(base64Data);

        if (len % 4 != 0) {
            return null;// should be divisible by four
        }

        int numberQuadruple = len / 4;

        // Input that is empty after whitespace removal decodes to an empty array, not null.
        if (numberQuadruple == 0) {
            return new byte[0];
        }

        // Sized for full groups; when the last group is padded, the result is copied into a
        // shorter array instead.
        byte[] decodedData = new byte[(numberQuadruple) * 3];

        byte b1 = 0;
        byte b2 = 0;
        byte b3 = 0;
        byte b4 = 0;
        char d1 = 0;
        char d2 = 0;
        char d3 = 0;
        char d4 = 0;

        int i = 0;
        int dataIndex = 0;
        int encodedIndex = 0;

        // Every group but the last must hold four valid characters, so a pad character anywhere
        // before the final group makes the result null.
        for (; i < numberQuadruple - 1; ++i) {
            d1 = base64Data[dataIndex++];
            if (isInvalidBase64Char(d1))
                return null;
            d2 = base64Data[dataIndex++];
            if (isInvalidBase64Char(d2))
                return null;
            d3 = base64Data[dataIndex++];
            if (isInvalidBase64Char(d3))
                return null;
            d4 = base64Data[dataIndex++];
            if (isInvalidBase64Char(d4))
                return null;

            b1 = DECODE_TABLE[d1];
            b2 = DECODE_TABLE[d2];
            b3 = DECODE_TABLE[d3];
            b4 = DECODE_TABLE[d4];

            // Reverses encode's packing of 6+2, 4+4 and 2+6 bits. Table values here are 0..63 and
            // never negative, so the shifts bring in no sign bits, and >> binds tighter than &, so
            // b3 >> 2 & 0xf means (b3 >> 2) & 0xf.
            decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
            decodedData[encodedIndex++] = (byte) ((b2 & 0xf) << 4 | b3 >> 2
                    & 0xf);
            decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);
        }

        // Only the first two characters of the final group must be data; the last two may be
        // padding.
        d1 = base64Data[dataIndex++];
        if (isInvalidBase64Char(d1))
            return null;
        d2 = base64Data[dataIndex++];
        if (isInvalidBase64Char(d2))
            return null;

        b1 = DECODE_TABLE[d1];
        b2 = DECODE_TABLE[d2];

        d3 = base64Data[dataIndex++];
        d4 = base64Data[dataIndex++];
        // A pad code fails isInvalidBase64Char, so any padding lands here. Only two pads, or a
        // data character followed by one pad, are accepted; the two-pad form also needs b2's low 4
        // bits to be zero. Anything else, such as a pad followed by data, returns null.
        if (isInvalidBase64Char(d3) || isInvalidBase64Char(d4)) {
            if (isPad(d3) && isPad(d4)) {
                // Last 2 chars are padding
                if ((b2 & 0xf) != 0)
                    return null;
                // After the loop, i is numberQuadruple - 1, so i * 3 bytes (equal to encodedIndex)
                // are already written. Eight characters ending in two pads give i = 1 and a 4-byte
                // result.
                byte[] tmp = new byte[i * 3 + 1];
                System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                tmp[encodedIndex] = (byte) (b1 << 2 | b2 >> 4);
                return tmp;
            } else if (!isPad(d3) && isPad(d4)) {
                // Last char is padding
                b3 = DECODE_TABLE[d3];
                // With one pad, the low 2 bits of the third value carry no data, so they must be
                // zero as encode leaves them; otherwise the result is null.
                if ((b3 & 3) != 0)
                    return null;
                // The three data characters decode to two bytes. Twelve characters ending in one
                // pad give i = 2 and an 8-byte result.
                byte[] tmp = new byte[i * 3 + 2];
                System.arraycopy(decodedData, 0, tmp, 0, i * 3);
                tmp[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
                tmp[encodedIndex] = (byte) ((b2 & 0xf) << 4 | b3 >> 2 & 0xf);
                return tmp;
            } else
                return null;
        } else { // No PAD e.g 3cQl
            // With no padding, the final group decodes to three bytes and the full-size buffer is
            // returned as it is.
            b3 = DECODE_TABLE[d3];
            b4 = DECODE_TABLE[d4];
            decodedData[encodedIndex++] = (byte) (b1 << 2 | b2 >> 4);
            decodedData[encodedIndex++] = (byte) ((b2 & 0xf) << 4 | b3 >> 2
                    & 0xf);
            decodedData[encodedIndex++] = (byte) (b3 << 6 | b4);
        }

        return decodedData;
    }

    /**
     * Shifts each kept character left over the removed ones and returns the kept count. Entries
     * from that count onward are left stale, so callers read only up to it; only the four codes
     * isWhitespace tests are removed.
     */
    private static int removeWhitespace(char[] data) {
        if (data == null) {
            return 0;
        }

        int newSize = 0;
        int len = data.length;
        for (int i = 0; i < len; i++) {
            if (!isWhitespace(data[i])) {
                data[newSize++] = data[i];
            }
        }
        return newSize;
    }
}
