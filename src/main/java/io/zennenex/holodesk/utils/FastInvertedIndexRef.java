/*
 * Provides a view over data[start, end) that yields each entry as an unsigned 16-bit value, either
 * as an array or through an iterator.
 */
package io.zennenex.holodesk.utils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

public class FastInvertedIndexRef implements Iterable<Integer> {
    private int start;

    private int end;

    private short[] data;

    public FastInvertedIndexRef(int s, int e, short [] d) {
        this.start = s;
        this.end = e;
        this.data = d;
    }

    /**
     * A null bitSet keeps every entry; otherwise an entry is kept only when its bit is set.
     */
    public Integer [] toArray(BitSet bitSet) {
        ArrayList<Integer> a = new ArrayList<Integer>(end-start);
        for (int i = start; i < end;i++) {
            int pos = data [i] & 0xffff;
            if (bitSet == null || bitSet.get(pos)) {
                a.add(pos);
            }
        }
        return a.toArray(new Integer[0]);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            int idx = start;
            @Override
            public boolean hasNext() {
                return idx < end;
            }

            @Override
            public Integer next() {
                // Masking turns a stored short of -1 into 65535.
                return data[(idx++)] & 0xffff;
            }

            @Override
            public void remove() {
                // Removal is refused, because the view only reads the shared array.
                throw new RuntimeException("Unsupported method");
            }

        };
    }
}
