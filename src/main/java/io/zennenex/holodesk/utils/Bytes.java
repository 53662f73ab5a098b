package io.zennenex.holodesk.utils;

/**
 * Byte arrays ordered lexicographically with each byte read unsigned (0x00 < 0x7F < 0x80 < 0xFF).
 * When one range is a prefix of the other, the shorter one sorts first.
 */
public final class Bytes {

    public static final int compareTo(byte[] left, byte[] right) {
        return compareTo(left, 0, left.length, right, 0, right.length);
    }

    public static final int compareTo(byte[] buffer1, int offset1, int length1,
                                      byte[] buffer2, int offset2, int length2) {
        int end1 = offset1 + length1;
        int end2 = offset2 + length2;
        for (int i = offset1, j = offset2; i < end1 && j < end2; i++, j++) {
            int a = buffer1[i] & 0xff;
            int b = buffer2[j] & 0xff;
            if (a != b) {
                return a - b;
            }
        }
        return length1 - length2;
    }

    /**
     * Depends only on the bytes in the range, so equal ranges of different arrays hash alike.
     */
    public static final int hashCode(byte[] bytes, int offset, int length) {
        int hash = 1;
        for (int i = offset; i < offset + length; i++) {
            hash = (31 * hash) + bytes[i];
        }
        return hash;
    }
}
