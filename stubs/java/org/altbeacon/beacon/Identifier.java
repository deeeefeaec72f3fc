// Stand-in for AltBeacon Identifier (the AltBeacon library is not served): a beacon identifier held as big-endian
// bytes; parses UUIDs, 0x hex and decimal 0-65535.
package org.altbeacon.beacon;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Pattern;

public class Identifier implements Serializable {
    private static final Pattern UUID = Pattern.compile("^[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}$");
    private static final Pattern HEX = Pattern.compile("^0x[0-9A-Fa-f]*$");
    private static final Pattern DECIMAL = Pattern.compile("^[0-9]{1,5}$");

    private final byte[] value;

    private Identifier(byte[] value) {
        this.value = value;
    }

    public static Identifier parse(String stringValue) {
        if (stringValue == null) {
            throw new NullPointerException("Identifiers cannot be constructed from null pointers.");
        }
        if (UUID.matcher(stringValue).matches()) {
            return fromHex(stringValue.replace("-", ""));
        }
        if (HEX.matcher(stringValue).matches()) {
            return fromHex(stringValue.substring(2));
        }
        if (DECIMAL.matcher(stringValue).matches()) {
            return fromInt(Integer.parseInt(stringValue));
        }
        throw new IllegalArgumentException("Unable to parse Identifier: " + stringValue);
    }

    private static Identifier fromHex(String hex) {
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new Identifier(bytes);
    }

    public static Identifier fromInt(int intValue) {
        if (intValue < 0 || intValue > 0xFFFF) {
            throw new IllegalArgumentException("Identifiers can only be constructed from integers between 0 and 65535.");
        }
        return new Identifier(new byte[]{(byte) (intValue >> 8), (byte) intValue});
    }

    public int toInt() {
        if (value.length > 2) {
            throw new UnsupportedOperationException("Only supported for Identifiers with max byte length of 2");
        }
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    public byte[] toByteArrayOfSpecifiedEndianness(boolean bigEndian) {
        byte[] copy = Arrays.copyOf(value, value.length);
        if (!bigEndian) {
            for (int i = 0; i < copy.length / 2; i++) {
                byte t = copy[i];
                copy[i] = copy[copy.length - 1 - i];
                copy[copy.length - 1 - i] = t;
            }
        }
        return copy;
    }

    public int getByteCount() {
        return value.length;
    }

    public String toHexString() {
        StringBuilder sb = new StringBuilder("0x");
        for (byte b : value) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    public String toUuidString() {
        if (value.length != 16) {
            throw new UnsupportedOperationException("Only Identifiers backed by a byte array with length of exactly 16 can be UUIDs.");
        }
        String hex = toHexString().substring(2);
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /** Two bytes as a decimal number, sixteen as a UUID, anything else as 0x hex. */
    @Override
    public String toString() {
        if (value.length == 2) {
            return Integer.toString(toInt());
        }
        if (value.length == 16) {
            return toUuidString();
        }
        return toHexString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Identifier && Arrays.equals(value, ((Identifier) o).value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }
}
