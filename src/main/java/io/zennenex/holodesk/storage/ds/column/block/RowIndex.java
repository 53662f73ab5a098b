package io.zennenex.holodesk.storage.ds.column.block;

import io.zennenex.holodesk.storage.ds.metrics.ColumnMetrics;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Growable list of shorts: row numbers or key indices of one row block. get returns the value
 * unsigned (0..65535), since a block holds up to 65000 rows.
 */
public class RowIndex implements Iterable<Short> {
    private short[] array;
    private int size = 0;

    public RowIndex() {
        array = new short[16];
    }

    /**
     * Wraps the given array without copying; every element counts.
     */
    public RowIndex(short[] array) {
        this.array = array;
        this.size = array.length;
    }

    private final void ensure(int capacity) {
        if (capacity > array.length) {
            array = Arrays.copyOf(array, Math.max(Math.max(array.length << 1, capacity), 16));
        }
    }

    public void add(short v) {
        ensure(size + 1);
        array[size++] = v;
    }

    public void add(short[] vs) {
        ensure(size + vs.length);
        System.arraycopy(vs, 0, array, size, vs.length);
        size += vs.length;
    }

    public int get(int i) {
        return array[i] & 0xffff;
    }

    public void set(int i, short v) {
        array[i] = v;
    }

    public int size() {
        return size;
    }

    /**
     * Keeps the capacity.
     */
    public void clear() {
        size = 0;
    }

    /**
     * A copy of exactly size elements.
     */
    public short[] getArray() {
        return Arrays.copyOf(array, size);
    }

    /**
     * Layout: an int count, then count big-endian shorts. The bytes are added to the metrics'
     * indexSize.
     */
    public void spill(DataOutputStream dos, ColumnMetrics cm) throws IOException {
        dos.writeInt(size);
        for (int i = 0; i < size; i++) {
            dos.writeShort(array[i]);
        }
        cm.indexSize += 4 + (size << 1);
    }

    /**
     * Reads what spill wrote and leaves buffer right after it.
     */
    public void load(ByteBuffer buffer) {
        size = buffer.getInt();
        array = new short[size];
        buffer.asShortBuffer().get(array, 0, size);
        buffer.position(buffer.position() + (size << 1));
    }

    @Override
    public Iterator<Short> iterator() {
        return new Iterator<Short>() {
            int i = 0;

            @Override
            public boolean hasNext() {
                return i < size;
            }

            @Override
            public Short next() {
                return array[i++];
            }

            @Override
            public void remove() {
                throw new RuntimeException("Unsupported method.");
            }
        };
    }
}
