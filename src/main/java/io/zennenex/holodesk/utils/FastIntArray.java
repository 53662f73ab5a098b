package io.zennenex.holodesk.utils;

/**
 * Growable int list. getArray returns the backing array itself, which can be longer than the
 * number of values added: only its first entries, one per add, are values.
 */
public class FastIntArray {
    int[] array;
    int size = 0;

    public FastIntArray() {
        array = new int[16];
    }

    public void add(int v) {
        if (size == array.length) {
            int[] na = new int[Math.max(array.length << 1, 1)];
            System.arraycopy(array, 0, na, 0, size);
            array = na;
        }
        array[size++] = v;
    }

    public int[] getArray() {
        return array;
    }
}
