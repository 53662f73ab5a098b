/*
 * Builds a block of rows column by column, writes it to a byte stream, and reads it back with
 * column pruning, row filtering and an optional shared cache. On the write side, init and
 * initBuilder set up one ColumnBlockDS and its min/max filters per column, put feeds each value to
 * both and the row's encoding keys to an optional CubeDS, and spill writes a header, the filter
 * bytes, each column's bytes (compressed or not) and a cube section. On the read side, load and
 * reencodingBlock walk the same layout, skip columns that are not requested, and skip whole blocks
 * whose filters rule out every OR alternative. getRowIterator then turns per-column row filters
 * into one BitSet and wraps the loaded blocks in a row iterator. Counters in RowBlockMetrics are
 * updated during building and spilling.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import io.zennenex.holodesk.common.Cube;
import io.zennenex.holodesk.common.RowResult;
import io.zennenex.holodesk.context.HolodeskRuntimeContext;
import io.zennenex.holodesk.filter.FilterRanges;
import io.zennenex.holodesk.storage.ds.column.block.cache.LRUCached;
import io.zennenex.holodesk.storage.ds.column.block.filter.BlockFilter;
import io.zennenex.holodesk.storage.ds.column.block.filter.MinMaxBlockFilter;
import io.zennenex.holodesk.storage.ds.column.cube.CubeDS;
import io.zennenex.holodesk.storage.ds.metrics.ColumnMetrics;
import io.zennenex.holodesk.storage.ds.metrics.RowBlockMetrics;
import io.zennenex.holodesk.storage.ds.statistics.Statistics;
import io.zennenex.holodesk.storage.ds.statistics.StatisticsContext;
import io.zennenex.holodesk.utils.BytesUtils;
import io.zennenex.holodesk.utils.Compression;

import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.spark.util.ByteBufferInputStream;

public class RowBlockDS {
    public static final Log LOG = LogFactory.getLog(RowBlockDS.class);
    /**
     * A null filter array with the type of the orFilters parameters; in load and getRowIterator a
     * null array turns off block pruning and row filtering.
     */
    public static final HashMap<Integer, FilterRanges>[] EmptyFilter = null;

    /**
     * Gives each column a fresh array holding one MinMaxBlockFilter. spill and load iterate the
     * same array in the same order, so the filter set must match between writer and reader.
     */
    private static final BlockFilter[] newBlockFilters() {
        return new BlockFilter[]{new MinMaxBlockFilter()};
    }

    Configuration conf = null;
    ColumnBlockDS[] columnBlocks = null;

    CubeDS cubeDS = null;

    /**
     * Indexed as [column][filter]; each inner array comes from newBlockFilters.
     */
    BlockFilter[][] columnBlockFilters = null;

    // Column Count of each row
    int colNums;

    // Rows Count of the current block
    int rowNums;

    // Total size in bytes of the values put into the current block
    int blockSize;
    // the closed status of this row block. true: closed, false: unclosed
    boolean isClosed = false;

    /**
     * No setter is shown, so this stays true. load picks its decoding path from this flag, which
     * therefore must match the flag of the instance that spilled the bytes.
     */
    boolean compression = true;

    Cube cube = null;

    // The max block size
    int maxBlockSize = 16 * 1024 * 1024;

    // the max number of records
    public static final int MaxRecords = 65000;

    // the metrics which record the information of the row block
    private RowBlockMetrics rbm = null;

    /**
     * Type ids handed to ColumnBlockDSFactory per column; a column beyond the array's length, or a
     * null array, gets a HashDictionaryColumnBlockDS.
     */
    int[] columnBlocksType = null;
    int[] columnDataType = null;

    /**
     * Statistics
     */
    Statistics statistics = null;

    /**
     * Static, so every instance shares one cache, keyed by cacheKey, blockNum and column index.
     */
    private final static LRUCached blockCached = new LRUCached(1024 * 1024 * 1024);

    /**
     * A null cacheKey sends load down the path that never touches blockCached.
     */
    private String cacheKey = null;
    private int blockNum = -1;

    /**
     * Always true here, so caching depends only on cacheKey being set.
     */
    private boolean cachedColumnBlockDSOpen = true;

    /**
     * Leaves rbm null, so setRowBlockMetrics must be called before initBuilder, reuse or spill,
     * which all write to rbm.
     */
    public RowBlockDS() {
    }

    public RowBlockDS(int[] columnBlocksType) {
        this(columnBlocksType, null, new RowBlockMetrics());
    }

    /**
     * With no cube, initBuilder creates no CubeDS and spill writes only the 0x00 cube flag.
     */
    public RowBlockDS(int[] columnBlocksType, int[] columnDataType, RowBlockMetrics rbm) {
        this.columnBlocksType = columnBlocksType;
        this.columnDataType = columnDataType;
        this.rbm = rbm;
        this.cube = null;
    }

    public RowBlockDS(int[] columnBlocksType, int[] columnDataType, Cube cube, RowBlockMetrics rbm) {
        this.columnBlocksType = columnBlocksType;
        this.columnDataType = columnDataType;
        this.cube = cube;
        this.rbm = rbm;
    }

    public void setRowBlockMetrics(RowBlockMetrics rbm) {
        this.rbm = rbm;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setBlockNum(int blockNum) {
        this.blockNum = blockNum;
    }

    public void setCube(Cube cube) {
        this.cube = cube;
    }

    /**
     * The columns loaded for the current block
     */
    ArrayList<Integer> readCols = new ArrayList<Integer>();

    /**
     * Call before initBuilder, which passes this conf to each new column block.
     */
    public void init(Configuration conf) {
        this.conf = conf;
    }

    public void setStatistics(final Statistics statistics) {
        this.statistics = statistics;
    }

    private StatisticsContext sc = null;

    public void setStatisticsContext(final StatisticsContext sc) {
        this.sc = sc;
    }

    /**
     * Scratch row of per-column encoding keys, overwritten by every put and then handed to the
     * cube.
     */
    private int[] rowEncodingKey = null;

    /**
     * Prepares an empty, open block of colNums columns. columnBlocksType, columnDataType and cube
     * must already be set, because they decide the column block classes and whether a CubeDS
     * exists.
     */
    public void initBuilder(int colNums) {
        this.colNums = colNums;
        this.rowNums = 0;
        this.isClosed = false;

        this.columnBlocks = new ColumnBlockDS[colNums];
        this.columnBlockFilters = new BlockFilter[colNums][];
        this.rowEncodingKey = new int[colNums];

        for (int i = 0; i < colNums; i++) {
            // Columns past the end of columnBlocksType fall back to a hash-dictionary block.
            if (this.columnBlocksType != null && i < this.columnBlocksType.length)
                this.columnBlocks[i] = ColumnBlockDSFactory.createCBDInstance(this.columnBlocksType[i]);
            else
                this.columnBlocks[i] = new HashDictionaryColumnBlockDS();
            if (this.columnDataType != null && i < this.columnDataType.length) {
                this.columnBlocks[i].setDataType(this.columnDataType[i]);
            }
            // Order matters: data type and conf go in before initBuilder starts the column's
            // builder.
            this.columnBlocks[i].init(this.conf);
            this.columnBlocks[i].initBuilder();
            this.columnBlocks[i].setColumnIndex(i);

            this.columnBlockFilters[i] = newBlockFilters();
            for (int j = 0; j < this.columnBlockFilters[i].length; j++)
                this.columnBlockFilters[i][j].initFilter();
            ColumnMetrics cm = new ColumnMetrics();
            this.columnBlocks[i].setColumnMetrics(cm);
            // Each column's metrics object is also appended to the block-level list, so
            // rbm.columnMetrics grows by colNums per initBuilder call.
            this.rbm.columnMetrics.add(cm);
        }
        if (this.cube != null) {
            this.cubeDS = new CubeDS(this.cube);
        }
    }

    /**
     * copyBytes takes exactly getLength() bytes, so the rest of a larger backing array never
     * reaches the column blocks.
     */
    public void put(BytesWritable[] row) throws IOException {
        byte[][] byteRow = new byte[row.length][];
        for (int i = 0; i < row.length; i++) {
            byteRow[i] = row[i].copyBytes();
        }
        this.put(byteRow);
    }

    /**
     * Adds one row. row.length must not exceed colNums, since every per-column array is that size.
     * Each value updates that column's filters and block, and the block's returned key is kept in
     * rowEncodingKey. The cube receives rowNums before it is incremented, so the first row goes in
     * as index 0.
     */
    public void put(byte[][] row) throws IOException {
        if (isClosed)
            throw new IOException("Can't insert into a closed block.");

        rbm.rowNums++;

        //Add each dimension value into each column block
        for (int i = 0; i < row.length; i++) {
            // rbm counts sizes across all blocks built under it, while blockSize counts only this
            // block and is cleared by reuse.
            rbm.rowBlockSize += row[i].length;
            for (int j = 0; j < this.columnBlockFilters[i].length; j++)
                this.columnBlockFilters[i][j].build(row[i]);
            rowEncodingKey[i] = columnBlocks[i].put(row[i], 0, row[i].length);
            this.blockSize += row[i].length;
        }
        //Add the encoding represents of this row into cube
        if (this.cubeDS != null)
            this.cubeDS.put(rowNums, rowEncodingKey);
        //add the number of rows in this row block
        this.rowNums++;
    }

    public int getRowNums() {
        return rowNums;
    }

    public int getColNums() {
        return colNums;
    }

    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Checked by the caller after put. The block is full at 16 MiB of raw value bytes or 65000
     * rows, whichever comes first.
     */
    public boolean isFull() {
        return this.blockSize >= this.maxBlockSize || this.rowNums >= RowBlockDS.MaxRecords;
    }

    public CubeDS getCubeDS() {
        return cubeDS;
    }

    /**
     * The closed flag written by spill comes from here; loadUnclosedBlock later uses it to skip
     * finished blocks.
     */
    public void close() {
        isClosed = true;
        for (ColumnBlockDS block : this.columnBlocks) {
            if (block != null)
                block.close();
        }
        if (cubeDS != null)
            cubeDS.close();
    }

    /**
     * Clears the counts and reopens the block for building without reallocating the arrays. Column
     * blocks that cannot be reused are rebuilt exactly as initBuilder does.
     */
    public void reuse() {
        this.rowNums = 0;
        this.blockSize = 0;
        isClosed = false;
        for (int i = 0; i < colNums; i++) {
            if (this.columnBlocks[i].canReuse())
                this.columnBlocks[i].reuse();
            else {
                if (this.columnBlocksType != null && i < this.columnBlocksType.length)
                    this.columnBlocks[i] = ColumnBlockDSFactory.createCBDInstance(this.columnBlocksType[i]);
                else
                    this.columnBlocks[i] = new HashDictionaryColumnBlockDS();
                if (this.columnDataType != null && i < this.columnDataType.length)
                    this.columnBlocks[i].setDataType(this.columnDataType[i]);
                this.columnBlocks[i].init(this.conf);
                this.columnBlocks[i].initBuilder();
                this.columnBlocks[i].setColumnIndex(i);
            }

            for (int j = 0; j < this.columnBlockFilters[i].length; j++)
                this.columnBlockFilters[i][j].reuse();
            // A new metrics object is appended on every reuse, so earlier blocks keep their own
            // figures in rbm.columnMetrics.
            ColumnMetrics cm = new ColumnMetrics();
            this.columnBlocks[i].setColumnMetrics(cm);
            rbm.columnMetrics.add(cm);
        }
        if (cubeDS != null)
            cubeDS.reuse();
    }

    public boolean isClosed() {
        return isClosed;
    }

    /**
     * Bytes of header after the leading length int: closed flag (1), colNums (4), then 6 per
     * column. For 3 columns that is 5 + 6 + 12 = 23.
     */
    private final int blockIndexLength() {
        // 1 byte(closed information) + the size of colNum +
        // the size of filterIndex (2 per column) + the size of blockIndex (4 per column)
        return 5 + 2 * colNums + 4 * colNums;
    }

    /**
     * The body is built in memory first, because the header needs its total length and the
     * per-column sizes. Layout: int length, closed byte, colNums, short filter sizes, int column
     * sizes, then the body: rowNums, blockSize, filter bytes, column groups, and the cube flag
     * with the cube's bytes.
     */
    public void spill(OutputStream out) throws IOException {
        DataOutputStream oos = new DataOutputStream(out);

        FastByteArrayOutputStream aos = new FastByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(aos);

        short[] filterIndex = new short[colNums];
        int[] blockIndex = new int[colNums];

        dos.writeInt(rowNums);
        dos.writeInt(blockSize);
        // An empty block writes neither filters nor columns, so all filterIndex and blockIndex
        // entries stay 0.
        if (rowNums != 0 && colNums != 0) {
            //Simple Block Index Filter
            for (int i = 0; i < colNums; i++) {
                BlockFilter filters[] = this.columnBlockFilters[i];
                FastByteArrayOutputStream fba = new FastByteArrayOutputStream();
                for (int j = 0; j < filters.length; j++)
                    filters[j].spill(fba);
                // Stores each column's filter byte count so the reader can sum them and step over
                // the filters of columns it does not need.
                filterIndex[i] = (short) fba.length;
                dos.write(fba.array, 0, fba.length);
            }

            // Data Group
            FastByteArrayOutputStream fba = new FastByteArrayOutputStream();
            int i = 0;
            for (ColumnBlockDS columnBlock : this.columnBlocks) {
                int start = aos.length;

                OutputStream cos;

                // Each column gets its own compressed stream over dos. Closing it finishes that
                // column's data, so the sizes measured on aos afterwards include all of it.
                if (compression)
                    cos = Compression.compressOutputStream(dos);
                else
                    cos = dos;
                fba.reset();
                // The type byte comes first so the reader can pick the ColumnBlockDS class with
                // ColumnBlockDSFactory before loading.
                fba.write(columnBlock.getType());
                columnBlock.spill(fba);

                // The length prefix tells the reader how many bytes to inflate. When not
                // compressed, the reader skips these 4 bytes itself.
                BytesUtils.writeInt(cos, fba.length);
                cos.write(fba.array, 0, fba.length);
                cos.close();

                // Records the stored size of the column group (prefix included, after
                // compression), which is the amount load skips or reads per column.
                blockIndex[i++] = aos.length - start;
            }
        }

        //Indicate that there is a cube
        if (this.cubeDS != null) {
            // Flag 0x01 plus the cube bytes; cubeSize counts both.
            int start = aos.length;
            dos.write(0x01);
            this.cubeDS.spill(dos);
            rbm.cubeSize = aos.length - start;
        } else {
            // No cube: only the one flag byte is written, hence cubeSize 1.
            dos.write(0x00);
            rbm.cubeSize = 1;
        }

        // Ranged-Bytes Index Group
        int blockLength = aos.length + blockIndexLength();
        oos.writeInt(blockLength);
        if (this.isClosed)
            oos.write(0x01);
        else
            oos.write(0x00);
        oos.writeInt(colNums);

        for (int i1 = 0; i1 < colNums; i1++)
            oos.writeShort(filterIndex[i1]);
        for (int i1 = 0; i1 < colNums; i1++)
            oos.writeInt(blockIndex[i1]);
        oos.write(aos.array, 0, aos.length);
    }

    /**
     * Moves past a whole block using its leading length and returns where that block began.
     */
    public int skip(ByteBuffer buffer) {
        int start = buffer.position();
        int skipedLength = buffer.getInt();
        buffer.position(buffer.position() + skipedLength);
        return start;
    }

    /**
     * Reads the length and closed flag only to peek, then rewinds the 5 bytes so skip or load
     * starts at the block's head. A closed block is skipped and the position after it is returned.
     * An open block is fully loaded (all columns, no filters) and its start position is returned.
     */
    public int loadUnclosedBlock(ByteBuffer buffer) throws IOException {
        int start = buffer.position();
        buffer.getInt();
        if (buffer.get() == (byte) 0x01)
            this.isClosed = true;
        else
            this.isClosed = false;
        buffer.position(buffer.position() - 5);
        if (this.isClosed) {
            skip(buffer);
            return buffer.position();
        } else {
            this.load(buffer, true);
        }
        return start;
    }

    /**
     * Returns the position after the block, or -1 once the buffer is used up.
     */
    public int skipBlock(ByteBuffer buffer) throws IOException {
        if (buffer.hasRemaining()) {
            skip(buffer);
            return buffer.position();
        } else
            return -1;
    }

    /**
     * Copies one spilled block from buffer to fos, dropping the bytes of columns not in
     * needColumns. If no OR alternative passes the block's filters, nothing is written. The buffer
     * is always left after the block's cube section.
     */
    public void reencodingBlock(FastByteArrayOutputStream fos, ByteBuffer buffer, final boolean[] needColumns,
                                HashMap<Integer, FilterRanges>[] orFilters) throws IOException {
        FastByteArrayOutputStream internalStream = new FastByteArrayOutputStream();
        if (buffer.hasRemaining()) {
            //  block length, closed flag
            byte[] head = new byte[5];
            // The length int and closed flag are copied as read; the length is then patched in
            // place for each dropped column.
            buffer.get(head, 0, 5);
            internalStream.write(head, 0, 5);

            //colnum
            ByteBuffer colNumsByteBuffer = ByteBuffer.allocate(4);
            buffer.get(colNumsByteBuffer.array(), 0, 4);
            colNums = colNumsByteBuffer.getInt();
            internalStream.write(colNumsByteBuffer.array());

            //  filterIndex
            short[] filterIndex = new short[colNums];
            ByteBuffer filterByte = ByteBuffer.allocate(colNums * 2);
            for (int i = 0; i < colNums; i++) {
                filterIndex[i] = buffer.getShort();
                filterByte.putShort(filterIndex[i]);
            }
            internalStream.write(filterByte.array());

            // block index
            int[] blockIndex = new int[colNums];
            int totalBlockSize = 0;
            ByteBuffer blockByte = ByteBuffer.allocate(colNums * 4);
            for (int i = 0; i < colNums; i++) {
                blockIndex[i] = buffer.getInt();
                totalBlockSize += blockIndex[i];
                // Kept columns keep their stored size. A dropped column's size becomes 0 in the
                // output header, so readers of the output skip nothing for it.
                if (isColumnNeed(needColumns, i))
                    blockByte.putInt(blockIndex[i]);
                else {
                    blockByte.putInt(0);
                    // The block length at the front no longer counts the dropped bytes either.
                    ByteBuffer.wrap(internalStream.array).putInt(0,
                            ByteBuffer.wrap(internalStream.array).getInt(0) - blockIndex[i]);
                }
            }
            internalStream.write(blockByte.array());

            readCols.clear();
            // Reset per block so a rejection from the previous block does not carry over.
            this.blockPassedFilter = true;
            ByteBuffer rowNumsByteBuffer = ByteBuffer.allocate(4);
            buffer.get(rowNumsByteBuffer.array(), 0, 4);
            rowNums = rowNumsByteBuffer.getInt();
            internalStream.write(rowNumsByteBuffer.array());

            ByteBuffer blockSizeByteBuffer = ByteBuffer.allocate(4);
            buffer.get(blockSizeByteBuffer.array(), 0, 4);
            blockSize = blockSizeByteBuffer.getInt();
            internalStream.write(blockSizeByteBuffer.array());

            this.columnBlocks = new ColumnBlockDS[this.colNums];
            this.columnBlockFilters = new BlockFilter[this.colNums][];
            if (rowNums != 0 && colNums != 0) {
                //将FilterbytesBuffer加载到内存中
                int totalLength = 0;
                for (int i = 0; i < colNums; i++) {
                    totalLength += filterIndex[i];
                }
                // Filter bytes for every column are copied, including those of dropped columns,
                // matching the unchanged filterIndex in the output header.
                ByteBuffer fbBuffer = ByteBuffer.allocate(totalLength);
                buffer.get(fbBuffer.array(), 0, fbBuffer.array().length);
                internalStream.write(fbBuffer.array());

                for (int i = 0; i < colNums; i++) {
                    this.columnBlockFilters[i] = newBlockFilters();
                    int filterLength = filterIndex[i];

                    // Only requested columns get their filters read; for the rest the reader steps
                    // over filterLength bytes.
                    if (isColumnNeed(needColumns, i)) {
                        BlockFilter[] filters = this.columnBlockFilters[i];
                        for (int j = 0; j < filters.length; j++)
                            filters[j].load(fbBuffer);
                    } else
                        fbBuffer.position(fbBuffer.position() + filterLength);
                }

                // The orFilters are OR alternatives, each a map from column index to ranges. An
                // alternative passes when every filter of every column it names contains its
                // ranges, and one passing alternative keeps the block.
                if (orFilters != null) {
                    this.blockPassedFilter = false;
                    for (HashMap<Integer, FilterRanges> filters : orFilters) {
                        boolean passed = true;
                        for (int i = 0; i < colNums; i++) {
                            final FilterRanges ranges = filters.get(i);
                            if (ranges != null) {
                                for (int j = 0; j < this.columnBlockFilters[i].length; j++)
                                    if (!this.columnBlockFilters[i][j].contains(ranges)) {
                                        passed = false;
                                        break;
                                    }
                                if (!passed)
                                    break;
                            }
                        }
                        if (passed) {
                            blockPassedFilter = true;
                            break;
                        }
                    }
                }
                if (blockPassedFilter) {//将ColumnBlocks加载到内存中
                    for (int i = 0; i < this.columnBlocks.length; i++) {
                        int len = blockIndex[i];

                        if (isColumnNeed(needColumns, i)) {
                            ByteBuffer cbBuffer = ByteBuffer.allocate(len);
                            buffer.get(cbBuffer.array(), 0, cbBuffer.array().length);
                            internalStream.write(cbBuffer.array(), 0, len);
                        } else
                            buffer.position(buffer.position() + len);
                    }
                    fos.write(internalStream.array, 0, internalStream.length);
                } else {
                    // Rejected: the unwritten internalStream is discarded and all column groups
                    // are stepped over at once using the summed sizes.
                    buffer.position(buffer.position() + totalBlockSize);
                }
            } else {
                // An empty block has no column bytes; its header and counts go out as read.
                fos.write(internalStream.array, 0, internalStream.length);
            }

            // internalStream is reused for the cube section, which is written only when the block
            // passed.
            internalStream.reset();
            DataOutputStream dos = new DataOutputStream(internalStream);
            if (buffer.get() == 0)
                dos.write(0);
            else {
                dos.write(1);
                // A populated cube section is copied as one byte, two ints and a byte run whose
                // size comes from those ints.
                dos.write(buffer.get());
                int first = buffer.getInt();
                dos.writeInt(first);
                int second = buffer.getInt();
                dos.writeInt(second);
                // Byte count is first * 4 + second; for example, first = 10 and second = 3 gives
                // 43 bytes.
                int length = (first << 2) + second;
                byte[] bytes = new byte[length];
                buffer.get(bytes);
                dos.write(bytes);
            }

            dos.flush();
            if (blockPassedFilter) {
                fos.write(internalStream.array, 0, internalStream.length);
            }
        }
        internalStream.close();
    }

    /**
     * Set by load and reencodingBlock; true when no filter was given or at least one OR
     * alternative passed the block filters.
     */
    boolean blockPassedFilter = true;

    /**
     * Whether column i is requested; a null needColumns requests every column.
     */
    protected boolean isColumnNeed(final boolean[] needColumns, int i) {
        return needColumns == null || ((i < needColumns.length) && needColumns[i]);
    }

    /**
     * Consumes the cube flag and, when it is 0x01, builds the CubeDS from the bytes that follow.
     * On flag 0x00 cubeDS stays as load left it (null).
     */
    private void loadCube(final ByteBuffer buffer) throws IOException {
        if (buffer.get() == (byte) 0x01) {
            this.cubeDS = new CubeDS();
            this.cubeDS.load(buffer);
        }
    }

    /**
     * Reads one spilled block starting at its length int and leaves the buffer after its cube
     * section. Only requested columns that pass the filters are decoded; others are left null in
     * columnBlocks and their bytes skipped.
     */
    public void load(final boolean[] needColumns, ByteBuffer buffer, boolean copyToHeap, final HashMap<Integer,
            FilterRanges>... orFilters) throws IOException {
        buffer.getInt();//Length of Row Block
        if (buffer.get() == (byte) 0x01)
            this.isClosed = true;
        else
            this.isClosed = false;
        this.colNums = buffer.getInt();
        short[] filterIndex = new short[colNums];
        for (int i = 0; i < colNums; i++)
            filterIndex[i] = buffer.getShort();
        int[] blockIndex = new int[colNums];
        for (int i = 0; i < colNums; i++)
            blockIndex[i] = buffer.getInt();

        // readCols is rebuilt below in column order and lists exactly the columns decoded in this
        // call.
        readCols.clear();
        this.blockPassedFilter = true;
        this.rowNums = buffer.getInt();
        this.blockSize = buffer.getInt();

        this.columnBlocks = new ColumnBlockDS[this.colNums];
        this.columnBlockFilters = new BlockFilter[this.colNums][];
        // Cleared so a block with no cube does not keep the previous block's cube.
        this.cubeDS = null;
        // An empty block stops here, after its cube section, which spill() writes for it too.
        if (rowNums == 0 || colNums == 0) {
            loadCube(buffer);
            return;
        }

        ByteBuffer fbBuffer;
        //将FilterbytesBuffer加载到内存中
        int totalLength = 0;
        for (int i = 0; i < colNums; i++) {
            totalLength += filterIndex[i];
        }

        // With copyToHeap, filter bytes are copied into their own array. Otherwise the filters
        // read straight from buffer, which advances it by the same amount.
        if (copyToHeap) {
            fbBuffer = ByteBuffer.allocate(totalLength);
            buffer.get(fbBuffer.array(), 0, fbBuffer.array().length);
        } else
            fbBuffer = buffer;
        // Every column is marked cacheable, so every freshly decoded column on the cache path is
        // put into blockCached.
        boolean[] cachedCol = new boolean[colNums];
        for (int i = 0; i < colNums; i++) {
            cachedCol[i] = true;
        }

        for (int i = 0; i < colNums; i++) {
            this.columnBlockFilters[i] = newBlockFilters();
            int filterLength = filterIndex[i];

            if (isColumnNeed(needColumns, i)) {
                BlockFilter[] filters = this.columnBlockFilters[i];
                for (int j = 0; j < filters.length; j++)
                    filters[j].load(fbBuffer);
            } else
                fbBuffer.position(fbBuffer.position() + filterLength);
        }

        // A non-null but empty orFilters array has no alternative to pass, so blockPassedFilter
        // stays false and no column is decoded.
        if (orFilters != null) {
            this.blockPassedFilter = false;
            for (HashMap<Integer, FilterRanges> filters : orFilters) {
                boolean passed = true;
                for (int i = 0; i < colNums; i++) {
                    final FilterRanges ranges = filters.get(i);
                    if (ranges != null) {
                        for (int j = 0; j < this.columnBlockFilters[i].length; j++)
                            if (!this.columnBlockFilters[i][j].contains(ranges)) {
                                passed = false;
                                break;
                            }
                        if (!passed)
                            break;
                    }
                }
                if (passed) {
                    blockPassedFilter = true;
                    break;
                }
            }
        }

        // Cache path: each needed column of a passing block is first looked up under (cacheKey,
        // blockNum, column).
        if (cachedColumnBlockDSOpen && cacheKey != null) {//将ColumnBlocks加载到HodeskCache中
            for (int i = 0; i < this.columnBlocks.length; i++) {
                int len = blockIndex[i];

                if (isColumnNeed(needColumns, i) && this.blockPassedFilter) {
                    ColumnBlockDS cdbCached = blockCached.get(cacheKey, blockNum, i);
                    if (cdbCached == null) {
                        ByteBuffer cbBuffer;
                        if (copyToHeap || compression) {//将ColumnBlock数据拷贝到堆中以便进行解压缩
                            if (compression) {//判断ColumnBlockDS是否压缩过,若压缩过则解压
                                // Decompression reads from a slice, so buffer's own position is
                                // untouched; afterwards it advances by the stored size len.
                                InputStream is = Compression.compressInputStream(new ByteBufferInputStream(buffer.slice(),
                                        false));
                                int contentLength = BytesUtils.readInt(is);
                                byte[] contentBytes = new byte[contentLength];
                                int cur = 0;
                                // read may return fewer bytes than asked, so the loop repeats
                                // until the declared content length is filled.
                                while (cur < contentLength)
                                    cur += is.read(contentBytes, cur, contentBytes.length - cur);
                                cbBuffer = ByteBuffer.wrap(contentBytes);
                                buffer.position(buffer.position() + len);
                            } else {//将未压缩的数据拷贝到堆中
                                // Uncompressed copy: the stored size minus the 4-byte length
                                // prefix is the type byte plus the column's own bytes.
                                cbBuffer = ByteBuffer.allocate(len - 4);
                                buffer.position(buffer.position() + 4);
                                buffer.get(cbBuffer.array(), 0, cbBuffer.array().length);
                            }
                        } else {
                            // Without copying or compression, the column decodes in place, and its
                            // load call moves buffer past its bytes.
                            buffer.position(buffer.position() + 4);
                            cbBuffer = buffer;
                        }

                        // The first content byte is the type written by spill; it picks the class
                        // before the rest is decoded.
                        ColumnBlockDS columnBlockDS = ColumnBlockDSFactory.createCBDInstance(cbBuffer.get());
                        columnBlockDS.load(cbBuffer, copyToHeap);
                        columnBlocks[i] = columnBlockDS;
                        // The size recorded here, and given to the cache, counts both the column's
                        // stored bytes and its filter bytes.
                        columnBlocks[i].setColumnBlockSize(blockIndex[i] + filterIndex[i]);
                        columnBlocks[i].setColumnIndex(i);

                        readCols.add(i);
                        if (cachedCol[i])//缓存标志为true的列进行缓存
                            blockCached.put(cacheKey, columnBlockDS, blockNum, colNums, i, blockIndex[i] + filterIndex[i]);
                    } else {//将已缓存到HodeskCache中的数据直接加载到内存
                        readCols.add(i);
                        // Cache hit: the stored bytes are skipped unread and the cached
                        // ColumnBlockDS instance is used directly.
                        buffer.position(buffer.position() + blockIndex[i]);
                        columnBlocks[i] = cdbCached;
                    }
                } else
                    buffer.position(buffer.position() + len);
            }
            loadCube(buffer);
        } else {
            // Same decoding as the cache path, with no lookups or inserts.
            for (int i = 0; i < this.columnBlocks.length; i++) {
                int len = blockIndex[i];

                if (isColumnNeed(needColumns, i) && this.blockPassedFilter) {
                    ByteBuffer cbBuffer;
                    if (copyToHeap || compression) {//将ColumnBlock数据拷贝到堆中以便进行解压缩
                        if (compression) {
                            InputStream is = Compression.compressInputStream(new ByteBufferInputStream(buffer.slice(),
                                    false));
                            int contentLength = BytesUtils.readInt(is);
                            byte[] contentBytes = new byte[contentLength];
                            int cur = 0;
                            while (cur < contentLength)
                                cur += is.read(contentBytes, cur, contentBytes.length - cur);
                            cbBuffer = ByteBuffer.wrap(contentBytes);
                            buffer.position(buffer.position() + len);
                        } else {//将未压缩的数据拷贝到堆中
                            cbBuffer = ByteBuffer.allocate(len - 4);
                            buffer.position(buffer.position() + 4);
                            buffer.get(cbBuffer.array(), 0, cbBuffer.array().length);
                        }
                    } else {
                        buffer.position(buffer.position() + 4);
                        cbBuffer = buffer;
                    }
                    ColumnBlockDS columnBlockDS = ColumnBlockDSFactory.createCBDInstance(cbBuffer.get());
                    columnBlockDS.load(cbBuffer, copyToHeap);
                    columnBlocks[i] = columnBlockDS;
                    columnBlocks[i].setColumnIndex(i);

                    readCols.add(i);
                } else
                    buffer.position(buffer.position() + len);
            }
            loadCube(buffer);
        }
    }

    /**
     * Loads the requested columns with no block pruning.
     */
    public void load(final boolean[] needColumns, ByteBuffer buffer, boolean copyToHeap) throws IOException {
        load(needColumns, buffer, copyToHeap, (HashMap<Integer, FilterRanges>[]) null);
    }

    /**
     * Loads every column with no block pruning.
     */
    public void load(ByteBuffer buffer, boolean copyToHeap) throws IOException {
        load(null, buffer, copyToHeap, (HashMap<Integer, FilterRanges>[]) null);
    }

    public Iterator<RowResult> getRowIterator(final HashMap<Integer, FilterRanges>[] orFilters) {
        return getRowIterator(orFilters, null);
    }

    /**
     * Builds the set of matching rows and returns an iterator over them; a null set means every
     * row. Each OR alternative ANDs the row sets of its filtered columns, and the alternatives are
     * then ORed together.
     */
    public Iterator<RowResult> getRowIterator(final HashMap<Integer, FilterRanges>[] orFilters, HolodeskRuntimeContext
            hrc) {
        BitSet outerMergedBitSet = new BitSet();
        if (orFilters == null || orFilters.length == 0) {
            outerMergedBitSet = null;
        } else {
            //OR
            ArrayList<BitSet> orBitSet = new ArrayList<BitSet>();
            for (int i = 0; i < orFilters.length; i++) {
                //AND
                BitSet orBitSet0 = null;
                //Select the intersection filters
                HashMap<Integer, FilterRanges> andFilters = orFilters[i];
                for (int j = 0; j < this.colNums; j++) {
                    // Columns that load did not decode are null here, and any filter on them is
                    // ignored.
                    if (this.columnBlocks[j] == null)
                        continue;
                    BitSet res = null;
                    if (andFilters.get(j) != null)
                        res = this.columnBlocks[j].getRowFilter(andFilters.get(j), hrc);
                    // A null result adds no restriction; an alternative whose columns all return
                    // null matches every row.
                    if (res != null) {
                        if (orBitSet0 == null)
                            orBitSet0 = res;
                        else
                            orBitSet0.and(res);
                    }
                }
                orBitSet.add(orBitSet0);
            }
            // Once any alternative matches every row, the result becomes null and stays null,
            // since later sets are no longer ORed in. For example, rows {1,3} and {3,5} merge to
            // {1,3,5}.
            for (BitSet or : orBitSet) {
                if (or == null) {
                    outerMergedBitSet = null;
                } else if (outerMergedBitSet != null)
                    outerMergedBitSet.or(or);
            }
        }
        // When statistics are enabled, the context is initialised with this block and the row set
        // before the statistics iterator is built.
        final BitSet finalBitSet = outerMergedBitSet;
        //Statistics
        if (this.sc != null && this.sc.enable()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("The statistics are enabled for this RowBlock: " + this);
            }
            this.sc.initContext(this, finalBitSet, hrc);
            return new RowBlockDSStatisticsIterator(this, finalBitSet, this.sc, hrc);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("The statistics can not enabled for this RowBlock: " + this);
            }
            return new RowBlockDSIterator(this, finalBitSet);
        }
    }

    /**
     * Returns the live array; entries are null for columns that load skipped.
     */
    public ColumnBlockDS[] getColumnBlockDS() {
        return columnBlocks;
    }
}
