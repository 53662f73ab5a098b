/*
 * Dictionary-encodes one column block. Each distinct value gets a short code in first-seen order,
 * the row-to-code sequence goes to RowIndex, and each distinct value's bytes are copied once into
 * 64 KiB chunks owned by KeyChunk. put looks a value up with a BytesWrapper and, on a miss, stores
 * a ChunkBytesWrapper key that points at the chunk copy. spill writes the closed flag, the rows
 * and the dictionary in either a fixed-width or an offset layout. load reads a closed block into a
 * read-only FastDataColumn, or rebuilds the map for a writable block; get and the row filters
 * decode each row through its code.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import io.zennenex.holodesk.HolodeskException;
import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.context.HolodeskRuntimeContext;
import io.zennenex.holodesk.filter.FilterRanges;
import io.zennenex.holodesk.filter.FilterTuple;
import io.zennenex.holodesk.filter.TupleType;
import io.zennenex.holodesk.serde.HolodeskSerde;
import io.zennenex.holodesk.utils.Bytes;
import io.zennenex.holodesk.utils.FastDataColumn;
import io.zennenex.holodesk.utils.FastDataColumnHomoWidth;
import io.zennenex.holodesk.utils.FastDataColumnNoHomoWidth;

import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;

public class HashDictionaryColumnBlockDS extends ColumnBlockDS {

    /**
     * 65536 bytes, which is also the largest value KeyChunk.put accepts.
     */
    static int ChunkSize = 64 * 1024;

    class KeyChunk {
        ArrayList<byte[]> chunkList = new ArrayList<byte[]>();
        int idx = 0;
        /**
         * idx is a byte position across all chunks. A value that would reach or pass the end of
         * the current chunk starts the next one, because the test uses >=, so values never span
         * chunks: idx 65530 with length 6 jumps to 65536, which is chunk 1, offset 0. bw is filled
         * in place to point at the shared chunk array.
         */
        ChunkBytesWrapper put(byte[] v, int start, int length, ChunkBytesWrapper bw)
                throws HolodeskException {
            if (length > ChunkSize) {
                throw new HolodeskException("Column: "
                        + (getColumnIndex() + 1) + "th is too big for hash dictionary algorithm.");
            }

            int chunkId = idx / ChunkSize;
            int chunkOffset = idx % ChunkSize;

            if (length >= ChunkSize - chunkOffset) {
                idx = ChunkSize * (chunkId + 1);
                chunkId += 1;
                chunkOffset = 0;
            }

            while (chunkId >= chunkList.size()) {
                chunkList.add(new byte[ChunkSize]);
            }

            int idxStart = chunkOffset;
            idx += length;
            System.arraycopy(v, start, chunkList.get(chunkId), chunkOffset, length);
            bw.value = chunkList.get(chunkId);
            bw.start = idxStart;
            bw.length = length;
            return bw;
        }

        /**
         * start is a global position as kept by idx, split back into a chunk and an offset.
         */
        ChunkBytesWrapper get(int start, int length, ChunkBytesWrapper bw) {
            int chunkId = start / ChunkSize;
            int chunkOffset = start % ChunkSize;
            bw.value = chunkList.get(chunkId);
            bw.start = chunkOffset;
            bw.length = length;
            return bw;
        }
        /**
         * Only rewinds the write position; the chunk arrays are kept and overwritten by later
         * puts.
         */
        void clear() {
            this.idx = 0;
        }
    }
    private KeyChunk keyChunk = new KeyChunk();

    public static final int Type = 1;


    /**
     * Probe key for lookups, equal only to a ChunkBytesWrapper with the same bytes. HashMap.get
     * calls the probe's equals against stored keys, and both classes hash with Bytes.hashCode, so
     * equal content finds the stored key.
     */
    class BytesWrapper {
        byte[] value;

        BytesWrapper(byte[] v) throws HolodeskException {
            value = v;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof ChunkBytesWrapper) {
                ChunkBytesWrapper v = (ChunkBytesWrapper) other;
                return Bytes.compareTo(v.value, v.start, v.length, value, 0, value.length) == 0;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Bytes.hashCode(value, 0, value.length);
        }
    }

    /**
     * Stored map key, whose constructor copies the bytes into keyChunk and points at that copy. It
     * never equals another ChunkBytesWrapper, so dictionary.put always adds an entry, and put
     * relies on its preceding get to keep values unique. The hash is computed once and cached.
     */
    class ChunkBytesWrapper {
        byte[] value;
        int start;
        int length;
        Integer _hashcode = null;
        ChunkBytesWrapper(byte[] v, int start, int length) throws HolodeskException {
            HashDictionaryColumnBlockDS.this.keyChunk.put(v, start, length, this);
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof BytesWrapper) {
                BytesWrapper v = (BytesWrapper) other;
                return Bytes.compareTo(v.value, 0, v.value.length, value, start, length) == 0;
            }
            return false;
        }

        @Override
        public int hashCode() {
            if (_hashcode == null) {
                return _hashcode = Bytes.hashCode(value, start, length);
            } else {
                return _hashcode;
            }
        }
    }

    /**
     * Per-row codes in insertion order; row i's value is entry rows.get(i) of dictionaryData.
     */
    RowIndex rows = null;
    /**
     * Indexed by code; each entry references a slice of a keyChunk chunk.
     */
    private ArrayList<ByteArrayColumnResult> dictionaryData;
    private HashMap<ChunkBytesWrapper, Short> dictionary;
    /**
     * -1 before any put, the common length while all values match, and -2 once lengths differ;
     * spill uses the fixed-width layout only when this is 0 or more.
     */
    private int homoLength = -1;
    int capacity = 1024;
    FastDataColumn loadData = null;

    /**
     * Hides the base class value of 0.4, so the filter scans here give up above 30 percent hits.
     */
    public static final double EffectiveFilterRatio = 0.3;


    @Override
    public int getType() {
        return Type;
    }

    @Override
    public void initBuilder() {
        dictionaryData = new ArrayList<ByteArrayColumnResult>();
        dictionary = new HashMap<ChunkBytesWrapper, Short>();
        rows = new RowIndex();
    }

    @Override
    public int put(byte[] record, int start, int length) throws IOException {
        // This also rejects a block loaded from a closed spill.
        if (isClosed || !isInHeap) {
            throw new IOException("Can't insert data into non-heap block or closed block.");
        }

        try {
            // Lengths 4, 4 keep homoLength at 4; a later 5 sets it to -2, and it stays there
            // because -2 never equals a length.
            if (homoLength == -1) {
                homoLength = length;
            } else if (homoLength != length) {
                homoLength = -2;
            }

            // The lookup key holds only the slice start..start + length of record.
            BytesWrapper bw = new BytesWrapper(start == 0 && length == record.length
                    ? record : Arrays.copyOfRange(record, start, start + length));
            Short index = dictionary.get(bw);
            if (index == null) {
                short idx = (short)dictionary.size();
                index = idx;
                rows.add(idx);

                // The chunk copy backs both the map key and the dictionaryData entry, so the
                // record array is not retained.
                ChunkBytesWrapper cbw = new ChunkBytesWrapper(bw.value, 0,
                        bw.value.length);
                dictionary.put(cbw, idx);
                dictionaryData.add(new ByteArrayColumnResult(cbw.value, cbw.start, cbw.length));
            } else {
                rows.add(index.shortValue());
            }
            cm.itemSize+=length;
            return index.shortValue();
        } catch (HolodeskException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void spill(OutputStream out) throws IOException {
        DataOutputStream dos = new DataOutputStream(out);
        if (isClosed) {
            dos.writeInt(1);
        } else {
            dos.writeInt(0);
        }

        rows.spill(dos, cm);

        int dicSize = dictionaryData.size();
        dos.writeInt(dicSize);
        cm.dictionarySize += 1 + 4;
        // Shadows the dictionary field; values are staged here because their total length must be
        // written before them.
        FastByteArrayOutputStream dictionary = new FastByteArrayOutputStream();
        int[] offset = new int[dicSize];
        int offLength = 0;
        // A block with no puts keeps homoLength at -1 and takes the offset layout with zero
        // entries.
        if (homoLength >= 0) {
            dos.write(1);
            dos.writeInt(homoLength);
            cm.dictionarySize += 1 + 4;
            for (int i = 0; i < dicSize; i++) {
                ByteArrayColumnResult bacr = dictionaryData.get(i);
                dictionary.write(bacr.array(), bacr.start(), bacr.length());
                cm.dictionarySize += homoLength;
                offLength += homoLength;
            }
        } else {
            dos.write(0);
            cm.dictionarySize += 1;
            for (int i = 0; i < dicSize; i++) {
                ByteArrayColumnResult bacr = dictionaryData.get(i);
                dictionary.write(bacr.array(), bacr.start(), bacr.length());
                offLength += bacr.length();
                // Cumulative end offsets: lengths 3, 5, 2 give 3, 8, 10, with offLength 10.
                offset[i] = offLength;
                cm.dictionarySize += bacr.length() + 4;
            }
        }

        if (homoLength < 0) {
            byte[] offsetByte = new byte[offset.length << 2];
            // Copies raw int memory, so offsets are in the platform's native byte order, unlike
            // writeInt's big-endian; both loaders reverse this with the same copyMemory call.
            unsafe.copyMemory(offset, intArrayOffset, offsetByte, byteArrayOffset, offset.length << 2);
            dos.write(offsetByte, 0, offset.length << 2);
        }

        dos.writeInt(offLength);
        dos.write(dictionary.array, 0, dictionary.length);
        dictionary.close();
    }

    /**
     * The first int selects the layout. A closed block becomes a read-only FastDataColumn; a
     * writable one rebuilds the map and list so put can continue. get and the filters read
     * loadData, which only loadClosedBlock sets, or else the list.
     */
    @Override
    public void load(ByteBuffer buffer, boolean copyToHeap) throws IOException {
        try {
            if (buffer.getInt() == 0) {
                this.isClosed = false;
                loadWritableBlock(buffer, copyToHeap);
            } else {
                this.isClosed = true;
                loadClosedBlock(buffer, copyToHeap);
            }
        } catch (HolodeskException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads back in spill's order. Values stay packed in one array, handed with the width or
     * offsets to FastDataColumnHomoWidth or FastDataColumnNoHomoWidth; dictionaryData is left
     * empty.
     */
    private final void loadClosedBlock(ByteBuffer buffer, boolean copyToHeap) {
        rows = new RowIndex();
        rows.load(buffer);

        int dicSize = buffer.getInt();
        dictionaryData = new ArrayList<ByteArrayColumnResult>(dicSize);
        if (buffer.get() == 1) {
            int hl = buffer.getInt();
            int offLength = buffer.getInt();
            byte[] dictionDataByte = new byte[offLength];
            buffer.get(dictionDataByte, 0, offLength);
            loadData = new FastDataColumnHomoWidth(hl, null, dictionDataByte, dicSize);
        } else {
            int[] offset = new int[dicSize];
            byte[] offsetByte = new byte[offset.length << 2];
            buffer.get(offsetByte, 0, offset.length << 2);
            unsafe.copyMemory(offsetByte, byteArrayOffset, offset, intArrayOffset, offset.length << 2);
            int offLength = buffer.getInt();
            byte[] dictionDataByte = new byte[offLength];
            buffer.get(dictionDataByte, 0, offLength);
            loadData = new FastDataColumnNoHomoWidth(null, offset, dictionDataByte, dicSize);
        }
    }

    /**
     * Rebuilds the map, the list and the keyChunk contents so put can append. Codes are reassigned
     * 0, 1, 2 in stored order, which is spill's code order, so the codes in rows stay valid.
     */
    private final void loadWritableBlock(ByteBuffer buffer, boolean copyToHeap) throws HolodeskException {
        rows = new RowIndex();
        rows.load(buffer);

        int dicSize = buffer.getInt();
        dictionaryData = new ArrayList<ByteArrayColumnResult>();
        dictionary = new HashMap<ChunkBytesWrapper, Short>();

        if (buffer.get() == 1) {
            int hl = buffer.getInt();
            // Later puts of another length still switch this to -2.
            homoLength = hl;
            int offLength = buffer.getInt();
            int start = 0;
            byte[] dictionDataByte = new byte[offLength];
            buffer.get(dictionDataByte, 0, offLength);
            for (int i = 0; i < dicSize; i++) {
                byte[] v = new byte[hl];
                System.arraycopy(dictionDataByte, start, v, 0, v.length);
                ChunkBytesWrapper bw = new ChunkBytesWrapper(v, 0, v.length);
                dictionary.put(bw, (short)dictionary.size());
                dictionaryData.add(new ByteArrayColumnResult(v, 0, v.length));
                start += hl;
            }
        } else {
            // This layout may hold differing lengths, so later rows of one length must not switch
            // spill to the uniform layout.
            homoLength = -2;
            int[] offset = new int[dicSize];
            byte[] offsetByte = new byte[offset.length << 2];
            buffer.get(offsetByte, 0, offset.length << 2);
            unsafe.copyMemory(offsetByte, byteArrayOffset, offset, intArrayOffset, offset.length << 2);
            int offLength = buffer.getInt();
            byte[] dictionDataByte = new byte[offLength];
            buffer.get(dictionDataByte, 0, offLength);
            int start = 0;
            // Each length is the difference of adjacent end offsets, and the first is offset[0]:
            // 3, 8, 10 give 3, 5, 2.
            for (int i = 0; i < dicSize; i++) {
                if (i > 0) {
                    int l = offset[i] - offset[i - 1];
                    byte[] v = new byte[l];
                    System.arraycopy(dictionDataByte, start, v, 0, v.length);
                    ChunkBytesWrapper bw = new ChunkBytesWrapper(v, 0, v.length);
                    dictionary.put(bw, (short)dictionary.size());
                    dictionaryData.add(new ByteArrayColumnResult(v, 0, v.length));
                    start += l;
                } else {
                    int l = offset[0];
                    byte[] v = new byte[l];
                    System.arraycopy(dictionDataByte, start, v, 0, v.length);
                    ChunkBytesWrapper bw = new ChunkBytesWrapper(v, 0, v.length);
                    dictionary.put(bw, (short)dictionary.size());
                    dictionaryData.add(new ByteArrayColumnResult(v, 0, v.length));
                    start += l;
                }
            }
        }
    }

    @Override
    public boolean canReuse() {
        return true;
    }

    @Override
    public void reuse() {
        super.reuse();
        this.dictionary.clear();
        this.dictionaryData.clear();
        this.keyChunk.clear();
        this.rows.clear();
        this.homoLength = -1;
    }

    @Override
    public ColumnResult get(int rowNum) {
        int index = rows.get(rowNum);
        // A block built by put, or loaded writable, has no loadData; its values are in the list.
        return loadData == null ? dictionaryData.get(index) : loadData.get(index);
    }

    @Override
    public BitSet getRowFilter(FilterRanges filterRanges, HolodeskRuntimeContext holodeskRuntimeContext){
        BitSet res = null;
        if (filterRanges.getRanges().size() > 0) {
            for (FilterTuple ft : filterRanges.getRanges()) {
                // Null-type tuples go to the null filter, which works only when all filters are
                // pushed down.
                if (ft.getType() != TupleType.Null) {
                    BitSet s = filterSequenceTuple(ft, holodeskRuntimeContext);
                    if (s != null) {
                        if (res == null) {
                            res = s;
                        } else {
                            res.and(s);
                        }
                    } else {
                        res = null;
                        break;
                    }
                } else {
                    BitSet s = filterSequenceNullTuple(ft, holodeskRuntimeContext);
                    if (s != null) {
                        if (res == null) {
                            res = s;
                        } else {
                            res.and(s);
                        }
                    } else {
                        res = null;
                        break;
                    }
                }
            }
            return res;
        } else {
            return null;
        }
    }

    private BitSet filterSequenceTuple(
            FilterTuple ft,
            HolodeskRuntimeContext hcntx) {
        BitSet res = new BitSet();
        int hitCount = 0;
        boolean jumpedFilter = false;
        for (int i = 0; i < rows.size(); i++) {
            ColumnResult value = get(i);
            if (ft.satisfy((ByteArrayColumnResult)value)) {
                // Equivalent to "not all filters pushed down, or the value is not null"; with full
                // pushdown, null rows never match a value tuple.
                if (!hcntx.pushdownAllFilters()
                        || (hcntx.pushdownAllFilters() && !HolodeskSerde.isNull(value))) {
                    hitCount++;
                    res.set(i);
                }
            }
            // Checked once, at row 1000 after 1001 rows, dividing by 1000. 301 hits give 0.301,
            // which is above 0.3, so the scan stops, marks the context as not filtering everything
            // and returns null. Blocks of up to 1000 rows never reach this check.
            if (skipFilterAutomatic(hcntx)
                    && i == 1000 && (double) hitCount / 1000 > EffectiveFilterRatio) {
                jumpedFilter = true;
                break;
            }
        }

        if (jumpedFilter) {
            setHasFilterAll(hcntx, false);
            res = null;
        }

        return res;
    }

    public BitSet
    filterSequenceNullTuple(FilterTuple ft,HolodeskRuntimeContext hcntx) {
        // Without full pushdown this filter gives up at once.
        if (!hcntx.pushdownAllFilters()){
            setHasFilterAll(hcntx, false);
            return null;
        }

        BitSet res = new BitSet();
        int hitCount = 0;
        boolean jumpedFilter = false;
        for (int i = 0; i < rows.size(); i++) {
            ColumnResult value = get(i);
            if (ft.satisfy((ByteArrayColumnResult)value)) {
                hitCount++;
                res.set(i);
            }
            // Same early stop as the value filter, but here null rows count as hits.
            if (skipFilterAutomatic(hcntx)
                    && i == 1000 && (double) hitCount / 1000 > EffectiveFilterRatio) {
                jumpedFilter = true;
                break;
            }
        }

        if (jumpedFilter) {
            setHasFilterAll(hcntx, false);
            res = null;
        }

        return res;
    }

}
