/*
 * Formats a byte array as uppercase hexadecimal, two digits per byte, with an optional single
 * space between bytes.
 */
package app.ble.central;

public class HexUtils {

    public static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes, boolean withSpaces) {
        StringBuilder hexBuilder = new StringBuilder(bytes.length * 2);
        for(int i = 0; i < bytes.length; i++) {
            // Masking before the shift keeps negative bytes in range: (byte)0xFF gives 0xF0 >>> 4
            // = 15, which is 'F'. So {0x0A, 0xFF} with spaces becomes "0A FF", and an empty array
            // gives "".
            hexBuilder.append(HEX_CHARS[(bytes[i] & 0xF0) >>> 4]);
            hexBuilder.append(HEX_CHARS[(bytes[i] & 0x0F)]);
            if(withSpaces && (i != (bytes.length - 1))) {
                hexBuilder.append(" ");
            }
        }

        return hexBuilder.toString();
    }

}
