package io.zennenex.holodesk.storage.ds.column.block.cache;

import io.zennenex.holodesk.storage.ds.column.block.ColumnBlockDS;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Holds, for each path, a list indexed by row block number of arrays indexed by column. Eviction
 * drops a whole path at once, in the order of cacheKeys.
 */
public class LRUCached extends CachePolicy<String, ColumnBlockDS> {


    /**
     * Grows by the colSize given to put and shrinks by getColumnBlockSize on eviction, so both
     * sizes must agree to keep the count accurate.
     */
    private long currentSize = 0;
    private ConcurrentLinkedQueue<String> cacheKeys = null;
    private ConcurrentHashMap<String, List<ColumnBlockDS[]>> map = null;


    public LRUCached(long maxSize) {
        // set the capacity
        this.MaxCapacity = maxSize;
        this.cacheKeys = new ConcurrentLinkedQueue<String>();
        this.map = new ConcurrentHashMap<String, List<ColumnBlockDS[]>>();

    }

    /**
     * get cached column data block
     *
     * @param key      column path
     * @param blockNum Row Block Number ( RowBlock Index )
     * @param colNum   column Number ( column Index )
     */
    @Override
    public synchronized ColumnBlockDS get(String key, int blockNum, int colNum) {


        // Synchronized with put, which grows the lists; colNum must be below the totalColNum used
        // when the block array was created.
        List<ColumnBlockDS[]> rowblockList = map.get(key);
        if (rowblockList != null) {
            // Block numbers past the list, and slots never filled, both yield null.
            if (blockNum < rowblockList.size()) {
                ColumnBlockDS[] columnblockList = rowblockList.get(blockNum);
                return columnblockList[colNum];
            }

        } else {
            return null;
        }
        return null;
    }

    /**
     * put Column data block to cache system
     *
     * @param key         column path
     * @param value       column data block
     * @param blockNum    RowBlock Number(RowBlock Index)
     * @param totalColNum total number of columns in a RowBlock
     * @param colNum      RowBlock colNumber
     * @param colSize     size of the column data block
     */
    @Override
    public synchronized void put(String key, ColumnBlockDS value, int blockNum, int totalColNum, int colNum, long colSize) {
        List<ColumnBlockDS[]> rowBlockList = map.get(key);
        // Removing the key and adding it back at the end makes this path the most recently used.
        cacheKeys.remove(key);
        if (rowBlockList != null) {
            int rowBlockSize = rowBlockList.size();

            // the rowblock already exists, just update it
            if (blockNum < rowBlockSize) {
                ColumnBlockDS[] columnBlockDSList = rowBlockList.get(blockNum);
                // A null value or negative colNum only creates the slot, with no change in size.
                if (value != null && colNum >= 0) {
                    // A block put again for the same slot replaces the old one and its size.
                    if (columnBlockDSList[colNum] != null)
                        currentSize -= columnBlockDSList[colNum].getColumnBlockSize();
                    columnBlockDSList[colNum] = value;
                    currentSize += colSize;
                }
                // The key is out of cacheKeys during ensureSpace, so the path being written cannot
                // be evicted by this call.
                ensureSpace();

            } else {

                // Pads the gap with empty arrays so list index equals block number. With size 2
                // and blockNum 5, blocks 2 to 4 are added empty before block 5.
                for (int idx = rowBlockSize; idx < blockNum; ++idx) {
                    ColumnBlockDS[] newColumnBlockDSList = new ColumnBlockDS[totalColNum];
                    rowBlockList.add(newColumnBlockDSList);
                }
                ColumnBlockDS[] newColumnBlockDSList = new ColumnBlockDS[totalColNum];
                if (value != null && colNum >= 0) {
                    newColumnBlockDSList[colNum] = value;
                    currentSize += colSize;
                }
                ensureSpace();

                rowBlockList.add(newColumnBlockDSList);
            }

        } else {

            List<ColumnBlockDS[]> newRowBlockList = new ArrayList<ColumnBlockDS[]>();

            // A new path gets blockNum empty arrays ahead of the target block.
            for (int idx = 0; idx < blockNum; ++idx) {

                ColumnBlockDS[] newColumnBlockDSList = new ColumnBlockDS[totalColNum];
                newRowBlockList.add(newColumnBlockDSList);
            }
            ColumnBlockDS[] newColumnBlockDSList = new ColumnBlockDS[totalColNum];
            if (colNum >= 0 && value != null) {
                newColumnBlockDSList[colNum] = value;
                currentSize += colSize;
            }
            ensureSpace();
            newRowBlockList.add(newColumnBlockDSList);
            map.put(key, newRowBlockList);

        }
        cacheKeys.add(key);

    }

    // evict the oldest entries until the cached size is within MaxCapacity
    private void ensureSpace() {

        // Stops once the queue is empty, so a single path larger than MaxCapacity stays cached.
        while (this.currentSize > MaxCapacity) {
            String oldFileSegment = cacheKeys.poll();
            if (oldFileSegment == null) {
                break;
            }
            // Every queued key has a map entry, because put stores the entry before queuing the
            // key.
            currentSize -= getEachFileSegmentSize(map.get(oldFileSegment));
            map.remove(oldFileSegment);
        }
    }

    public long getSize() {
        return currentSize;
    }

    /**
     * sum of the sizes of the cached column blocks of one file segment
     */
    private long getEachFileSegmentSize(List<ColumnBlockDS[]> rowblockList) {

        long size = 0;
        for (int i = 0; i < rowblockList.size(); ++i) {
            ColumnBlockDS[] columnblockList = rowblockList.get(i);
            for (ColumnBlockDS cbds : columnblockList) {
                if (cbds != null) size += cbds.getColumnBlockSize();
            }
        }
        return size;
    }

    @Override
    public void remove(String key) {

    }
}
