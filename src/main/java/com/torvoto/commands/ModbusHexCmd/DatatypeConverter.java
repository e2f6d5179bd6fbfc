/*
 * Converts between hex text and byte arrays: parseHexBinary reads two hex digits per byte through
 * hexToBin, accepting either letter case, and printHexBinary writes each byte back as two
 * uppercase digits from hexCode.
 */
package com.torvoto.commands.ModbusHexCmd;

public class DatatypeConverter {

       public static byte[] parseHexBinary(String lexicalXSDHexBinary) {

        final int len = lexicalXSDHexBinary.length();
        // "111" is not a valid hex encoding.
        if (len % 2 != 0) {
            throw new IllegalArgumentException("hexBinary needs to be even-length: " + lexicalXSDHexBinary);
        }

        byte[] out = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            int h = hexToBin(lexicalXSDHexBinary.charAt(i));
            int l = hexToBin(lexicalXSDHexBinary.charAt(i + 1));
            // hexToBin returns -1 for any non-hex character, so an input such as "4G" is rejected
            // here.
            if (h == -1 || l == -1) {
                throw new IllegalArgumentException("contains illegal character for hexBinary: " + lexicalXSDHexBinary);
            }

            // The high digit is weighted by 16, so "7f" gives 7*16+15 = 127.
            out[i / 2] = (byte) (h * 16 + l);
        }

        return out;
    }

    private static int hexToBin(char ch) {
        if ('0' <= ch && ch <= '9') {
            return ch - '0';
        }
        if ('A' <= ch && ch <= 'F') {
            return ch - 'A' + 10;
        }
        if ('a' <= ch && ch <= 'f') {
            return ch - 'a' + 10;
        }
        return -1;
    }

    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

       public static String printHexBinary(byte[] data) {
        StringBuilder r = new StringBuilder(data.length*2);
        for ( byte b : data) {
            // The mask is needed because shifting sign-extends a negative byte: (byte)0xA5 >> 4 is
            // -6, and -6 & 0xF is 10, which prints 'A'.
            r.append(hexCode[(b >> 4) & 0xF]);
            r.append(hexCode[(b & 0xF)]);
        }
        return r.toString();
    }

}
