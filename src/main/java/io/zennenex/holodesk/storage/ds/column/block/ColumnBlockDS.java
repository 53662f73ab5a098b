/*
 * Base class for one column's storage block, holding what every block shares: configuration,
 * closed and in-heap flags, metrics, block size, data type and column index. Subclasses supply
 * put, spill, load, get and getRowFilter. A block is built by initBuilder and then put, written
 * out by spill, or rebuilt from bytes by load. The static initializer fetches sun.misc.Unsafe by
 * reflection and records array base offsets, so subclasses can bulk-copy between int and byte
 * arrays.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.context.HolodeskRuntimeContext;
import io.zennenex.holodesk.filter.FilterRanges;
import io.zennenex.holodesk.serde.HolodeskType;
import io.zennenex.holodesk.storage.ds.metrics.ColumnMetrics;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.BitSet;

import org.apache.hadoop.conf.Configuration;

import sun.misc.Unsafe;

public abstract class ColumnBlockDS {
    Configuration conf = null;
    boolean isClosed = false;

    /**
     * HashDictionaryColumnBlockDS declares its own static EffectiveFilterRatio of 0.3, which hides
     * this value inside that class.
     */
    protected final double EffectiveFilterRatio = 0.4;

    /**
     * The hash dictionary block's put rejects inserts while this is false; reuse sets it back to
     * true.
     */
    boolean isInHeap = true;

    protected final int MaxColumnRecords = 65000;

    protected ColumnMetrics cm = null;

    private long columnBlockSize = 0;

    protected int dataType = HolodeskType.OTHER();

    /**
     * Offsets of element zero in each array type, passed to Unsafe.copyMemory alongside the array.
     */
    protected static long byteArrayOffset;
    protected static long shortArrayOffset;
    protected static long intArrayOffset;
    protected static Unsafe unsafe;

    static {
        try {
            Field f = null;
            Field[] fields = Unsafe.class.getDeclaredFields();
            for (Field field: fields) {
                // Looks for the private static field holding the Unsafe singleton; the
                // setAccessible call below is needed because that field is private.
                if (field.getName().contains("theUnsafe")) {
                    f = field;
                    break;
                }
            }
            if (f == null) {
                throw new RuntimeException("JDK version doesn't support unsafe method.");
            }
            f.setAccessible(true);
            try {
                unsafe = (Unsafe)f.get(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            byteArrayOffset = unsafe.arrayBaseOffset(byte[].class);
            shortArrayOffset = unsafe.arrayBaseOffset(short[].class);
            intArrayOffset = unsafe.arrayBaseOffset(int[].class);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
    protected int columnIndex = -1;
    protected void setColumnIndex(int columnIndex){
        this.columnIndex = columnIndex;
    }

    protected int getColumnIndex(){
        return this.columnIndex;
    }

    /**
     * Does nothing without a context; subclasses pass false when they drop a filter and return no
     * bitset.
     */
    protected final void setHasFilterAll(
            final HolodeskRuntimeContext hcntx, boolean v) {
        if (hcntx != null) {
            hcntx.setHasFilterAll(v);
        }
    }

    /**
     * Returns true when there is no context. Otherwise returns true only when not every filter is
     * pushed down and the context allows skipping, which lets a scan abandon a filter that matches
     * too many rows.
     */
    protected final boolean skipFilterAutomatic(final HolodeskRuntimeContext hcntx) {
        if (hcntx != null) {
            return !hcntx.pushdownAllFilters()
                    && hcntx.skipFilterAutomatic();
        }
        return true;
    }

    public void setColumnMetrics(ColumnMetrics cm) {
        this.cm=cm;
    }

    public ColumnMetrics getColumnMetrics() {
        return this.cm;
    }

    public abstract int getType();

    public void setDataType(int dataType){
        this.dataType = dataType;
    }

    public int getDataType(){
        return this.dataType;
    }

    public void init(Configuration conf) {
        this.conf = conf;
    }

    public abstract void initBuilder();

    public abstract int put(final byte[] b, int start, int length) throws IOException;

    public void close() {
        this.isClosed = true;
    }

    public void setClosed(boolean closed) {
        this.isClosed = closed;
    }

    public boolean isClosed() {
        return this.isClosed;
    }

    public abstract void spill(OutputStream outputStream) throws IOException;

    public abstract void load(ByteBuffer bb, boolean copyToHeap) throws IOException;
    public abstract ColumnResult get(int index);

    public abstract BitSet getRowFilter(final FilterRanges fcm,final HolodeskRuntimeContext hcntx);

    public long getColumnBlockSize() {
        return this.columnBlockSize;
    }

    public void setColumnBlockSize(long columnBlockSize) {
        this.columnBlockSize = columnBlockSize;
    }

    public boolean canReuse() {
        return false;
    };

    /**
     * Subclasses that override canReuse call this first and then clear their own data.
     */
    public void reuse() {
        if (!canReuse()) {
            throw new RuntimeException("Can't reuse a unreusable block.");
        }

        this.isClosed = false;
        this.isInHeap = true;
    }

    /**
     * Without copyToHeap, the result is a view from the current position that shares memory, spans
     * all remaining bytes and has position 0, and the source skips length bytes. With copyToHeap,
     * length bytes are copied into a new array of heapByteBufferSize, which must be at least
     * length, and the result is positioned after them; size 100 and length 40 give position 40 and
     * limit 100.
     */
    protected ByteBuffer sliceByteBufferAndIncrement(ByteBuffer buffer, int length, int heapByteBufferSize, boolean copyToHeap) {
        if ( ! copyToHeap) {
            ByteBuffer newBuffer = buffer.slice();
            buffer.position(buffer.position() + length);
            return newBuffer;
        } else {
            byte[] bytesInHeap = new byte[heapByteBufferSize];
            buffer.get(bytesInHeap,  0,  length);
            ByteBuffer newBuffer = ByteBuffer.wrap(bytesInHeap);
            newBuffer.position(length);
            return newBuffer;
        }
    }
}
