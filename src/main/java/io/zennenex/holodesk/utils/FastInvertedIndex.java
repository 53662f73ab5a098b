/*
 * Holds many posting lists in one short array; list i starts at offset[i] and ends at the next
 * offset, or at the end of data for the last list. Offsets are read as unsigned 16-bit values.
 */
package io.zennenex.holodesk.utils;

public class FastInvertedIndex {
    short [] offset;
    short [] data;

    public FastInvertedIndex(short [] offset, short [] data) {
        this.offset = offset;
        this.data = data;
    }

    public FastInvertedIndexRef getInvertedList(int index) {
        if (index < offset.length - 1)
            return new FastInvertedIndexRef(offset[index] & 0xffff, offset[index + 1] & 0xffff, data);
        else
            return new FastInvertedIndexRef(offset [index] & 0xffff, data.length, data);
    }

    /**
     * Counts lists, not entries.
     */
    public int size() {
        return offset.length;
    }
}
