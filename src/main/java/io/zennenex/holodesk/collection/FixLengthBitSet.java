package io.zennenex.holodesk.collection;

/**
 * Bits appended one after another. Bit i is bit (i & 7) of array[i >> 3], lowest bit first.
 * bitArrayLength is the number of bytes of array that hold appended bits, so array[0 ..
 * bitArrayLength) is all a writer needs to store, and the byte[] constructor reads it back.
 */
public class FixLengthBitSet {
    public byte[] array;
    public int bitArrayLength = 0;
    int bitLength = 0;

    /**
     * capacity is the number of bits room is made for at first. append grows the array past it.
     */
    public FixLengthBitSet(int capacity) {
        array = new byte[(capacity + 7) >> 3];
    }

    /**
     * Wraps bytes written from array[0 .. bitArrayLength) without copying them.
     */
    public FixLengthBitSet(byte[] array) {
        this.array = array;
        this.bitArrayLength = array.length;
        this.bitLength = array.length << 3;
    }

    public void append(boolean v) {
        int byteIdx = bitLength >> 3;
        if (byteIdx >= array.length) {
            byte[] na = new byte[Math.max(array.length << 1, byteIdx + 1)];
            System.arraycopy(array, 0, na, 0, array.length);
            array = na;
        }
        if (v) {
            array[byteIdx] |= (byte) (1 << (bitLength & 7));
        }
        bitLength++;
        bitArrayLength = byteIdx + 1;
    }

    public boolean get(int i) {
        return (array[i >> 3] & (1 << (i & 7))) != 0;
    }
}
