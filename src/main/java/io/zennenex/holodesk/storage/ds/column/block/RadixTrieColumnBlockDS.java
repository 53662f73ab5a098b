/*
 * Stores one column block as a dictionary: distinct byte values go into a radix trie, each row
 * keeps only a short key index, and each key keeps the list of rows that use it. A block is built
 * by initBuilder, then one put per row, then close, which flattens the trie into byte-sorted
 * values and renumbers every key to its sorted position. spill writes either the writable trie
 * chunks or the closed sorted dictionary plus its inverted row lists, and load reads back the same
 * layout in the same order. get and the filter methods read from the trie while the block is
 * writable, and from the sorted column and inverted index once it is closed.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.context.HolodeskRuntimeContext;
import io.zennenex.holodesk.filter.BytesTuple;
import io.zennenex.holodesk.filter.FilterRanges;
import io.zennenex.holodesk.filter.FilterTuple;
import io.zennenex.holodesk.serde.HolodeskSerde;
import io.zennenex.holodesk.storage.ds.compression.ByteArrayCompression;
import io.zennenex.holodesk.storage.ds.statistics.WithInvertedIndex;
import io.zennenex.holodesk.utils.BytesUtils;
import io.zennenex.holodesk.utils.FastDataColumn;
import io.zennenex.holodesk.utils.FastDataColumnHomoWidth;
import io.zennenex.holodesk.utils.FastDataColumnNoHomoWidth;
import io.zennenex.holodesk.utils.FastIntArray;
import io.zennenex.holodesk.utils.FastInvertedIndex;
import io.zennenex.holodesk.utils.FastInvertedIndexRef;
import io.zennenex.holodesk.utils.UnsafeUtils;

import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;

import org.apache.hadoop.conf.Configuration;

import sun.misc.Unsafe;

public class RadixTrieColumnBlockDS extends ColumnBlockDS implements WithInvertedIndex {

    /**
     * Block type code that getType reports.
     */
    final static public int Type = 0;

    /**
     * Prefix compression ratio passed to flatSortedValues when the column's data type allows
     * prefix encoding.
     */
    final static public double CompressRatio = 0.7;

    /**
     * Set by initBuilder and reuse, and cleared by close before the trie is flattened.
     */
    boolean radixTrieExists = true;
    RadixTrie trie = null;
    /**
     * Distinct values in byte order after close; after a closed load its entries stay unset and
     * only its length is read, as the number of keys.
     */
    byte[][] sortedRecord = null;
    /**
     * One entry per row holding that row's key index as an unsigned short; after close the index
     * is the key's sorted position.
     */
    RowIndex rows = null;
    ArrayList<RowIndex> rowsIndex = null; // radix index to row index
    FastInvertedIndex invertedIndex = null;

    /**
     * Filled lazily by get, only for keys shared by more than one row.
     */
    byte[][] rowsCache = null; // cached values by key index
    boolean isHomoWidth = false;
    /**
     * Taken from the flattened trie only when values differ in width, and written per sorted entry
     * by spillClosedBlock.
     */
    int[] heterWidth = null;
    int homoWidth = 0;
    /**
     * Selects a 2-byte or 4-byte encoding for the common width; spilled as a flag byte so
     * loadClosedBlock reads it before calling readFootPrint.
     */
    boolean useShortFootPrint = true;

    /**
     * Read-side view of the closed dictionary, built by loadClosedBlock and indexed by sorted key
     * position.
     */
    FastDataColumn loadData = null;

    /**
     * Base offsets of primitive arrays, used with Unsafe.copyMemory to move short and int arrays
     * to and from byte arrays in native byte order.
     */
    private static long byteArrayOffset = UnsafeUtils.getByteArrayOffset();
    private static long shortArrayOffset = UnsafeUtils.getShortArrayOffset();
    private static long intArrayOffset = UnsafeUtils.getIntArrayOffset();
    public static Unsafe unsafe = UnsafeUtils.getUnsafe();

    /**
     * A key used by several rows is worth caching because get would otherwise rebuild the same
     * bytes from the trie for each of those rows.
     */
    private final boolean needCache(int idx) {
        return rowsIndex.get(idx).size() > 1;
    }

    @Override
    public int getType() {
        return Type;
    }

    @Override
    public void init(Configuration conf) {
        super.init(conf);
    }

    /**
     * Flattens the trie into sortedRecord and renumbers keys from insertion order to byte order,
     * so rows, rowsIndex and the sorted column all use the same key index afterwards.
     */
    private final void radixTrieToArray() {
        sortedRecord = new byte[rowsIndex.size()][];
        int[] trieNodeIndexByteOrder = new int[rowsIndex.size()];

        FlatTrieResult ftr = new FlatTrieResult();
        ftr.rowLen = new int[rows.size()];

        try {
            double compressRatio = CompressRatio;
            if (!ByteArrayCompression.usePrefixEncoding(dataType)) {
                compressRatio = 1.0; // disable prefix compression
            }

            // Fills sortedRecord in byte order and writes the sorted position of key i into
            // trieNodeIndexByteOrder[i]; ftr reports width information for the block.
            trie.flatSortedValues(sortedRecord, trieNodeIndexByteOrder, new FastByteArrayOutputStream(), 0, ftr, 0, compressRatio);

            isHomoWidth = ftr.isHomoWidth;
            homoWidth = ftr.homoWidth;
            useShortFootPrint = ftr.useShortFootPrint;

            if (!isHomoWidth)
                heterWidth = ftr.rowLen;

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Example: keys inserted as "b" (0) then "a" (1) sort to [1, 0], so rows [0, 1, 0] become
        // [1, 0, 1] and rowsIndex swaps its two lists.
        RowIndex newRows = new RowIndex(rows.getArray());
        // A second list is needed because positions are written by sorted order while old lists
        // are still read by insertion order from rowsIndex.
        ArrayList<RowIndex> newRowsIndex = new ArrayList<>(rowsIndex);
        for (int i = 0; i < trieNodeIndexByteOrder.length; i++) {
            int newPos = trieNodeIndexByteOrder[i];
            RowIndex oldrows = rowsIndex.get(i);
            newRowsIndex.set(newPos, oldrows);

            short[] oldrowsArray = oldrows.getArray();
            for (short oldrow : oldrowsArray) {
                // Row numbers are stored as shorts, so the mask reads them as unsigned, allowing
                // rows up to 65535.
                newRows.set(oldrow & 0xffff, (short) newPos);
            }
        }

        rows = newRows;
        rowsIndex = newRowsIndex;
    }

    @Override
    public void close() {
        super.close();
        radixTrieExists = false;
        // Must follow super.close, which marks the block closed for spill and get.
        radixTrieToArray();
    }

    @Override
    public void initBuilder() {
        isInHeap = true;
        radixTrieExists = true;
        // A fresh trie with its key chunk size, and empty row mappings, so put can start at row 0.
        trie = new RadixTrie(KeyChunks.DefaultChunkSize, true);

        rows = new RowIndex();
        rowsIndex = new ArrayList<>();
    }

    @Override
    public boolean canReuse() {
        return true;
    }

    @Override
    public void reuse() {
        super.reuse();
        isInHeap = true;
        radixTrieExists = true;
        // Resets every structure put writes into, and drops the flattened values and cache from
        // any earlier close or load.
        trie.reset();
        rows.clear();
        rowsIndex.clear();
        sortedRecord = null;
        rowsCache = null;
    }


    @Override
    public int put(final byte[] record, final int start, final int length) throws IOException {
        // Only an in-heap block that is not yet closed still has a live trie to insert into.
        if (isClosed || !isInHeap)
            throw new IOException("Can't insert data into non-heap block or closed block.");

        // Counts raw value bytes, including those of duplicate values.
        cm.itemSize += length;
        // Equal byte values return the same key index, so duplicates share one trie entry.
        int idx = trie.putKey(record, start, length);
        rows.add((short) idx);
        int index = rows.size() - 1;
        // Only one list is appended, so this relies on a new key getting index rowsIndex.size().
        if (idx >= rowsIndex.size()) {
            rowsIndex.add(new RowIndex());
        }
        rowsIndex.get(idx).add((short) index);
        // Returns the key index, not the row number.
        return idx;
    }

    /**
     * Writes the trie's three chunk lists and its hot spots in the exact order loadWritableBlock
     * reads them; counts and lengths are unsigned shorts, so each must fit in 16 bits.
     */
    private final void spillWritableBlock(DataOutputStream dos) throws IOException {
        if (!isInHeap)
            throw new IOException("Can't spill it to fask storage, because this block is in fast storage.");

        // keyChunk
        KeyChunks keyChunk = trie.keyChunk;
        dos.writeShort(keyChunk.idx);
        dos.writeShort(keyChunk.chunkList.size());
        for (int i = 0; i < keyChunk.chunkList.size(); i++) {
            ByteBuffer buffer = keyChunk.chunkList.get(i);
            // Only the used part of each buffer, up to its position, is written, preceded by that
            // length.
            dos.writeShort(buffer.position());
            dos.write(buffer.array(), 0, buffer.position());
        }

        // trieChunk
        TrieChunks trieChunk = trie.trieChunk;
        dos.writeShort(trieChunk.nodeIdx);
        dos.writeShort(trieChunk.chunkList.size());
        for (int i = 0; i < trieChunk.chunkList.size(); i++) {
            ByteBuffer buffer = trieChunk.chunkList.get(i);
            dos.writeShort(buffer.position());
            dos.write(buffer.array(), 0, buffer.position());
        }

        // leafChunk
        LeafChunks leafChunk = trie.leafChunk;
        dos.writeShort(leafChunk.idx);
        dos.writeShort(leafChunk.chunkList.size());
        for (int i = 0; i < leafChunk.chunkList.size(); i++) {
            ByteBuffer buffer = leafChunk.chunkList.get(i);
            dos.writeShort(buffer.position());
            dos.write(buffer.array(), 0, buffer.position());
        }

        // hotSpots(ArrayList<int[]>)
        ArrayList<int[]> hotSpots = trie.hotSpots;
        // Each hot spot list is written in the compressed unsigned-short form that
        // compressedDeserializeUnsignedShortList reads back.
        dos.writeShort(hotSpots.size());
        for (int i = 0; i < hotSpots.size(); i++) {
            int[] hs = hotSpots.get(i);
            BytesUtils.compressedSerializeUnsignedShortList(hs, -1, dos);
        }
    }

    private final void writeFootPrint(DataOutputStream dos, int value) throws IOException {
        if (useShortFootPrint)
            dos.writeShort(value);
        else
            dos.writeInt(value);
    }

    private final int readFootPrint(ByteBuffer buffer) throws IOException {
        if (useShortFootPrint)
            return BytesUtils.readUnsignedShort(buffer);
        else
            return buffer.getInt();
    }

    /**
     * Writes the sorted dictionary: a width-kind byte, the key count, the footprint flag, then
     * either the homogeneous layout or per-entry lengths, offsets and the concatenated bytes.
     */
    private final void spillClosedBlock(DataOutputStream dos) throws IOException {

        if (isHomoWidth) {

            FastByteArrayOutputStream  data = new FastByteArrayOutputStream();
            FastIntArray offset = new FastIntArray();
            int offlength = 0;

            dos.write(1);
            dos.writeShort(sortedRecord.length);
            dos.write(useShortFootPrint ? 1 : 0); // write a flag to indicate whether short or int
            cm.dictionarySize += 4; // 2 + 1 + 1

            // The common width is written in 2 or 4 bytes according to the flag just written.
            writeFootPrint(dos, homoWidth);
            boolean isHomoSortedRecordLength = true;
            int sortedRecordLength = -1;


            // Builds start offsets and concatenates values, and tracks whether every stored entry
            // has the same byte length, which can differ from homoWidth under prefix compression.
            for (byte[] b: sortedRecord) {
                offset.add(offlength);
                data.write(b);
                offlength += b.length;
                if (isHomoSortedRecordLength) {
                    if (sortedRecordLength < 0)
                        sortedRecordLength = b.length;
                    else if (sortedRecordLength != b.length)
                        isHomoSortedRecordLength = false;
                }
            }


            // Mixed entry lengths need the full int offset table; equal lengths need only the
            // single length, from which a reader can compute offsets.
            if (!isHomoSortedRecordLength) {
                byte[] offsetByte = new byte[sortedRecord.length << 2];
                // Copies the int offsets into bytes in native byte order, which loadClosedBlock
                // reverses the same way.
                unsafe.copyMemory(offset.getArray(), intArrayOffset, offsetByte, byteArrayOffset, sortedRecord.length << 2);

                dos.write(0);
                dos.writeInt(offlength);
                dos.write(offsetByte);
                dos.write(data.array, 0, data.length);

                // Offset table, data, the 4-byte total length and the 1-byte layout flag.
                cm.dictionarySize += offsetByte.length + data.length + 4 + 1;
            } else {
                dos.write(1);
                dos.writeInt(offlength);
                dos.writeShort(sortedRecordLength);
                dos.write(data.array, 0, data.length);

                // 1 flag byte, 4 bytes of total length and 2 bytes of entry length, plus the data.
                cm.dictionarySize += 7 + data.length;
            }

            data.close();
        } else {
            FastByteArrayOutputStream data = new FastByteArrayOutputStream();
            RowIndex eachDataLength = new RowIndex();
            FastIntArray offset = new FastIntArray();
            int offlength = 0;

            dos.write(0);
            dos.writeShort(sortedRecord.length);
            dos.write(useShortFootPrint ? 1 : 0);
            cm.dictionarySize += 4; // 2 + 1 + 1

            int i = 0;
            for (byte[] b: sortedRecord) {
                // Each width is stored as a short, so widths above 32767 become negative when read
                // back as shorts.
                eachDataLength.add((short) heterWidth[i]);
                offset.add(offlength);
                data.write(b);
                offlength += b.length;
                ++i;
            }

            // Lengths take 2 bytes per entry and offsets 4, both in native byte order.
            byte[] eachDataLengthByte = new byte[sortedRecord.length<<1];
            unsafe.copyMemory(eachDataLength.getArray(), shortArrayOffset, eachDataLengthByte, byteArrayOffset,
                    sortedRecord.length << 1);
            cm.dictionarySize += sortedRecord.length << 1;

            byte[] offsetByte = new byte[sortedRecord.length << 2];
            unsafe.copyMemory(offset.getArray(), intArrayOffset, offsetByte, byteArrayOffset, sortedRecord.length << 2);

            dos.writeInt(offlength);
            dos.write(eachDataLengthByte);
            dos.write(offsetByte);
            dos.write(data.array, 0, data.length);

            cm.dictionarySize += 4 + data.length + offsetByte.length;

            data.close();
        }
    }

    @Override
    public void spill(OutputStream out) throws IOException {
        // Layout: rows first, then a closed flag byte, then either the inverted index and sorted
        // dictionary, or the trie chunks.
        DataOutputStream dos = new DataOutputStream(out);

        // write rows indexes
        rows.spill(dos, cm);

        if (isClosed) {
            dos.write(1);
            // write rows index
            spillClosedRowsIndex(dos);
            // write data column block
            spillClosedBlock(dos);
        } else {
            dos.write(0);
            // write writable block
            spillWritableBlock(dos);
        }
    }

    /**
     * Rebuilds the trie from the chunk lists written by spillWritableBlock, reading the same
     * fields in the same order.
     */
    private final void loadWritableBlock(ByteBuffer buffer, boolean copyToHeap) throws IOException {
        trie = new RadixTrie();

        // keyChunks;
        trie.keyChunk = new KeyChunks(KeyChunks.DefaultChunkSize);
        trie.keyChunk.idx = BytesUtils.readUnsignedShort(buffer);
        int keyChunkSize = BytesUtils.readUnsignedShort(buffer);
        for (int i = 0; i < keyChunkSize; i++) {
            int len = BytesUtils.readUnsignedShort(buffer);
            // Each chunk is sliced from the input and moves the buffer past len bytes; copyToHeap
            // is passed through to decide how the slice is taken.
            trie.keyChunk.chunkList.add(sliceByteBufferAndIncrement(buffer, len, trie.keyChunk.chunkSize, copyToHeap));
        }

        // trieNodeChunks;
        trie.trieChunk = new TrieChunks();
        trie.trieChunk.nodeIdx = BytesUtils.readUnsignedShort(buffer);
        int trieNodeChunkSize = BytesUtils.readUnsignedShort(buffer);
        for (int i = 0; i < trieNodeChunkSize; i++) {
            int len = BytesUtils.readUnsignedShort(buffer);
            trie.trieChunk.chunkList.add(sliceByteBufferAndIncrement(buffer, len, trie.trieChunk.chunkSize, copyToHeap));
        }

        // leafNodeChunks;
        trie.leafChunk = new LeafChunks();
        trie.leafChunk.idx = BytesUtils.readUnsignedShort(buffer);
        int leafChunkSize = BytesUtils.readUnsignedShort(buffer);
        for (int i = 0; i < leafChunkSize; i++) {
            int len = BytesUtils.readUnsignedShort(buffer);
            trie.leafChunk.chunkList.add(sliceByteBufferAndIncrement(buffer, len, trie.leafChunk.chunkSize, copyToHeap));
        }

        // hotSpots
        int hotSpotSize = BytesUtils.readUnsignedShort(buffer);
        // Hot spots come back as int arrays from their compressed form.
        trie.hotSpots = new ArrayList<>(hotSpotSize);
        for (int i = 0; i < hotSpotSize; i++) {
            int[] hotspot = BytesUtils.compressedDeserializeUnsignedShortList(buffer, -1);
            trie.hotSpots.add(hotspot);
        }
    }

    private final void loadClosedBlock(ByteBuffer buffer, boolean copyToHeap) throws IOException {
        // Mirrors spillClosedBlock: the first byte picks the homogeneous or per-entry-length
        // layout.
        if (buffer.get() == 1) {
            isHomoWidth = true;
            int sbl = BytesUtils.readUnsignedShort(buffer);
            useShortFootPrint = (buffer.get() == 1);
            // Must come after the flag read on the line above, because readFootPrint uses it to
            // pick a 2- or 4-byte read.
            int hl = readFootPrint(buffer);
            sortedRecord = new byte[sbl][];
            boolean isHomoRecordLength = (buffer.get() == 1);
            if (!isHomoRecordLength) {
                int offsetlength = buffer.getInt();

                byte[] offsetByte =  new byte[sbl << 2];
                buffer.get(offsetByte, 0, sbl << 2);
                int[] offset = new int[sbl];
                unsafe.copyMemory(offsetByte, byteArrayOffset, offset, intArrayOffset, sbl << 2);

                byte[] dataByte = new byte[offsetlength];
                buffer.get(dataByte, 0, offsetlength);

                loadData = new FastDataColumnHomoWidth(hl, offset, dataByte, sbl);
            } else {
                int offsetlength = buffer.getInt();
                // The common entry length is skipped; only the data and the width are passed on,
                // with no offset table.
                BytesUtils.readUnsignedShort(buffer);

                byte[] dataByte = new byte[offsetlength];
                buffer.get(dataByte, 0, offsetlength);

                loadData = new FastDataColumnHomoWidth(hl, null, dataByte, sbl);
            }
        } else {
            isHomoWidth = false;
            int sbl = BytesUtils.readUnsignedShort(buffer);
            useShortFootPrint = (buffer.get() == 1);
            sortedRecord = new byte[sbl][];
            int offsetlength = buffer.getInt();

            short[] eachDataLength = new short[sbl];
            byte[] eachDataLengthByte = new byte[sbl<<1];
            buffer.get(eachDataLengthByte, 0, sbl<<1);
            unsafe.copyMemory(eachDataLengthByte, byteArrayOffset, eachDataLength, shortArrayOffset, sbl << 1);


            int[] offset = new int[sbl];
            byte[] offsetByte =  new byte[sbl << 2];
            buffer.get(offsetByte, 0, sbl << 2);
            unsafe.copyMemory(offsetByte, byteArrayOffset, offset, intArrayOffset, sbl << 2);

            byte[] dataByte = new byte[offsetlength];
            buffer.get(dataByte, 0, offsetlength);

            // Per-entry lengths, offsets and data for values of differing widths.
            loadData = new FastDataColumnNoHomoWidth(eachDataLength, offset, dataByte, sbl);
        }
    }



    /**
     * Writes the inverted index: per-key start offsets followed by the concatenated row lists.
     */
    private final void spillClosedRowsIndex(DataOutputStream dos) throws IOException {
        // Example: key 0 with rows [0, 2] and key 1 with row [1] give key count 2, offsets [0, 2],
        // total 3 and rows [0, 2, 1].
        dos.writeShort(rowsIndex.size());
        cm.indexSize += 2;
        // writeRowsIndex
        if (rowsIndex.size() > 0) {
            short[] offset = new short[rowsIndex.size()];
            RowIndex total = new RowIndex();
            offset[0] = 0;
            int off = 0;
            // Stops before the last key so each offset is the start of the next list; the last
            // list is added after the loop.
            for (int i = 0; i < rowsIndex.size() - 1; i++) {
                off += rowsIndex.get(i).size();
                total.add(rowsIndex.get(i).getArray());
                offset[i + 1] = (short) off;
            }

            off += rowsIndex.get(rowsIndex.size() - 1).size();
            total.add(rowsIndex.get(rowsIndex.size() - 1).getArray());

            byte[] b = new byte[rowsIndex.size() << 1];
            // Offsets and rows are short arrays copied in native byte order, unlike the big-endian
            // key count and total.
            unsafe.copyMemory(offset, shortArrayOffset, b, byteArrayOffset, rowsIndex.size() << 1);

            dos.write(b);
            cm.indexSize += b.length;

            // The total is an unsigned short, so all row lists together must hold at most 65535
            // entries.
            dos.writeShort(off);
            b = new byte[off << 1];

            unsafe.copyMemory(total.getArray(), shortArrayOffset, b, byteArrayOffset, off << 1);
            dos.write(b);
            cm.indexSize += b.length + 2;
        }
    }

    private final void loadClosedRowsIndex(ByteBuffer buffer) {
        // Reads the key count and start offsets, then the concatenated row lists, into a
        // FastInvertedIndex that getInvertedList reads by sorted key position.
        int rowsOffsetSize = BytesUtils.readUnsignedShort(buffer);
        byte[] rowsOffsetByte = new byte[rowsOffsetSize<<1];
        buffer.get(rowsOffsetByte, 0, rowsOffsetSize<<1);
        short[] offset = new short[rowsOffsetSize];
        unsafe.copyMemory(rowsOffsetByte, byteArrayOffset, offset, shortArrayOffset, rowsOffsetSize << 1);

        // Without keys, spillClosedRowsIndex writes no total.
        int rowsIndexDataSize = rowsOffsetSize == 0 ? 0 : BytesUtils.readUnsignedShort(buffer);
        byte[] rowsIndexByte = new byte[rowsIndexDataSize<<1];
        buffer.get(rowsIndexByte, 0, rowsIndexDataSize<<1);
        short[] data = new short[rowsIndexDataSize];
        unsafe.copyMemory(rowsIndexByte, byteArrayOffset, data, shortArrayOffset, rowsIndexDataSize << 1);

        invertedIndex = new FastInvertedIndex(offset, data);
    }

    /**
     * Rebuilds the per-key row lists from rows after a writable load, since only rows was spilled.
     */
    private final void rebuildRowsIndex() {
        rowsIndex = new ArrayList<RowIndex>();
        for (int i = 0; i < rows.size(); i++) {
            int index = rows.get(i);
            // Appends empty lists up to this key, so keys first seen out of order still get their
            // own slot.
            for (int j = rowsIndex.size(); j <= index; j++) {
                rowsIndex.add(new RowIndex());
            }
            rowsIndex.get(index).add((short) i);
        }
    }

    @Override
    public void load(ByteBuffer buffer, boolean copyToHeap) throws IOException {
        // In the closed case rowsIndex stays empty, and filters use invertedIndex instead.
        isInHeap = copyToHeap;
        rowsIndex = new ArrayList<>();

        rows = new RowIndex();
        rows.load(buffer);

        // The flag written by spill after rows decides whether trie chunks or the closed
        // dictionary follow.
        if (buffer.get() == 0) {
            isClosed = false;
            rebuildRowsIndex();
            // One cache slot per key that rows refers to.
            rowsCache = new byte[rowsIndex.size()][];
            loadWritableBlock(buffer, copyToHeap);
        } else {
            isClosed = true;
            // The inverted index comes before the dictionary because spill writes it first.
            loadClosedRowsIndex(buffer);
            loadClosedBlock(buffer, copyToHeap);
        }

    }

    @Override
    public ColumnResult get(int rowNo) {
        // Maps the row to its key index, which after close is also the sorted position used by
        // loadData.
        int keyIdx = rows.get(rowNo);
        if (!isClosed) {
            // rowsCache is allocated only in load, for the keys loaded, and is indexed by key, not
            // by row. Blocks built by put, and keys put after the load, are not cached.
            boolean cached = rowsCache != null && keyIdx < rowsCache.length;
            if (cached && rowsCache[keyIdx] != null)
                return new ByteArrayColumnResult(rowsCache[keyIdx], 0, rowsCache[keyIdx].length);

            byte[] row = trie.get(keyIdx);
            // conditional cache.
            if (cached && needCache(keyIdx))
                rowsCache[keyIdx] = row;
            return new ByteArrayColumnResult(row, 0, row.length);
        } else {
            return loadData.get(keyIdx);
        }
    }

    /**
     * Closed blocks answer a range by binary search over sorted keys and then mark each row of
     * every matching key; writable blocks handle only equality, through a trie lookup. Returning
     * null means this column gives no usable row filter.
     */
    private BitSet filterBinaryTuple(BytesTuple bt, HolodeskRuntimeContext hcntx) {
        if (!isClosed) {
            if (bt.isEqual()) {
                BitSet bs = new BitSet();
                try {
                    // A negative index means the value is not in the block, giving an empty
                    // bitset.
                    int idx = trie.findKey(bt.getStart(), 0, bt.getStart().length);
                    if (idx >= 0) {
                        for (Short j : rowsIndex.get(idx)) {
                            if (hcntx.pushdownAllFilters()) {
                                // When all filters are pushed down, null values are removed here
                                // because no later filter step would drop them.
                                ColumnResult col = get(j & 0xFFFF);
                                if (HolodeskSerde.isNull(col))
                                    continue;
                            }
                            bs.set(j & 0xFFFF, true);
                        }
                    }
                    return bs;
                } catch (IOException e) {
                    setHasFilterAll(hcntx, false);
                    return null;
                }
            }
            // Ranges on a writable block can't use the unsorted trie, so the filter is handed
            // back.
            setHasFilterAll(hcntx, false);
            return null;
        } else {

            int hitCount = 0;
            boolean jumpedFilter = false;
            BitSet bs = new BitSet();
            int[] idxRange = loadData.binarySearchRange(
                    bt.getStart(), bt.isLeftClosed(), bt.getEnd(), bt.isRightClosed());
            // A side of -1 means no key falls in the range.
            if (idxRange[0] == -1 || idxRange[1] == -1) {
                return bs;
            }

            for (int i = idxRange[0]; i <= idxRange[1]; i++) {

                // The inverted list of sorted key i holds every row whose value is that key.
                FastInvertedIndexRef p = invertedIndex.getInvertedList(i);
                for (int elem : p) {
                    if (hcntx != null && hcntx.pushdownAllFilters()) {
                        ColumnResult col = get(elem);
                        if (HolodeskSerde.isNull(col))
                            break;
                    }
                    hitCount++;
                    bs.set(elem, true);

                    // dense result, don't filter
                    if (skipFilterAutomatic(hcntx) && ((double) hitCount / MaxColumnRecords) > EffectiveFilterRatio) {
                        jumpedFilter = true;
                        break;
                    }
                }
            }

            if (jumpedFilter) {
                setHasFilterAll(hcntx, false);
                return null;
            } else {
                return bs;
            }

        }
    }

    /**
     * Tests each row's value with the tuple, for filter kinds that can't use the sorted
     * dictionary.
     */
    private BitSet filterSequenceTuple(FilterTuple ft, HolodeskRuntimeContext hcntx) {

        BitSet res = new BitSet();
        int hitCount = 0;
        boolean jumpedFilter = false;

        for (int i = 0; i < rows.size(); i++) {
            ColumnResult value = this.get(i);

            if (ft.satisfy((ByteArrayColumnResult) value)) {
                // With full pushdown, null values never count as hits.
                if (!hcntx.pushdownAllFilters() || (hcntx.pushdownAllFilters() && !HolodeskSerde.isNull(value))) {
                    hitCount++;
                    res.set(i, true);
                }
            }

            // The sample check runs once, at row 1000; for example 600 hits give a ratio of 0.6,
            // and if that passes EffectiveFilterRatio the scan stops and the filter is handed
            // back.
            if (skipFilterAutomatic(hcntx) && i == 1000 &&
                    ((double) hitCount / 1000.0) > EffectiveFilterRatio) {
                jumpedFilter = true;
                break;
            }
        }

        if (jumpedFilter) {
            setHasFilterAll(hcntx, false);
            return null;
        }

        return res;
    }

    /**
     * Handles Null tuples, and only under full pushdown; otherwise the filter is handed back.
     */
    public BitSet filterLastTuple (FilterTuple ft, HolodeskRuntimeContext hcntx) {
        if (!hcntx.pushdownAllFilters()) {
            setHasFilterAll(hcntx, false);
            return null;
        }

        BitSet res = new BitSet();

        // A writable block has no sorted dictionary, so each row is tested.
        if (!isClosed) {
            for (int i = 0; i < rows.size(); i++)
                if (ft.satisfy((ByteArrayColumnResult) get(i)))
                    res.set(i, true);
            return res;
        }

        // Only the last value in sorted order is tested, so this filter can match only the rows
        // holding that one value. It needs a loaded closed block, because it reads loadData,
        // sortedRecord and invertedIndex.
        ByteArrayColumnResult lastValue = loadData.get(sortedRecord.length - 1);

        // Only when that last value satisfies the tuple are its rows marked, read from the
        // inverted index at the same sorted position.
        if (ft.satisfy(lastValue)) {

            FastInvertedIndexRef p = invertedIndex.getInvertedList(sortedRecord.length - 1);
            for (int elem : p) {
                res.set(elem, true);
            }
        }

        return res;
    }

    /**
     * Intersects the bitsets of all tuples; a null result clears the running intersection, and a
     * later non-null result then becomes the new one. No tuples gives null.
     */
    @Override
    public BitSet getRowFilter(FilterRanges filterRanges, HolodeskRuntimeContext holodeskRuntimeContext) {
        if (filterRanges.getRanges().size() > 0) {
            BitSet res = null;

            for (FilterTuple ft : filterRanges.getRanges()) {
                switch (ft.getType()) {
                    case BytesMinMax:
                        BytesTuple bt = (BytesTuple)ft;
                        BitSet s = filterBinaryTuple(bt, holodeskRuntimeContext);
                        if (s != null) {
                            if (res == null) {
                                res = s;
                            } else {
                                res.and(s);
                            }
                        } else {
                            res = null;
                        }
                        break;

                    case BytesIn:
                    case DecimalIn:
                    case DecimalMinMax:
                    case LikeBytes:
                        s = filterSequenceTuple(ft, holodeskRuntimeContext);
                        if (s != null) {
                            if (res == null) {
                                res = s;
                            } else {
                                res.and(s);
                            }
                        } else {
                            res = null;
                        }
                        break;
                    case Null:
                        s = filterLastTuple(ft, holodeskRuntimeContext);
                        if (s != null) {
                            if (res == null) {
                                res = s;
                            } else {
                                res.and(s);
                            }
                        } else {
                            res = null;
                        }
                        break;
                    default:
                        // Tuple kinds without a matching case stop the query.
                        throw new RuntimeException("Internal error: The type is not supported here");
                }
            }
            return res;
        }
        return null;
    }

    /**
     * Set only by a closed load; otherwise this returns whatever the field holds, which for a
     * built or writable block is null.
     */
    @Override
    public FastInvertedIndex getInvertedIndex() {
        return invertedIndex;
    }
}
