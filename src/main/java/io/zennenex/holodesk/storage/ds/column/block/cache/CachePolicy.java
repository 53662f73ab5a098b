package io.zennenex.holodesk.storage.ds.column.block.cache;

/**
 * Caches column blocks per path, addressed by row block number and column number. MaxCapacity
 * defaults to 1048576 bytes, and subclasses may replace it.
 */
public abstract class CachePolicy<K, V> {
    // Cache In memory byte Max capacity
    protected long MaxCapacity = 1048576;

    /**
     * get cached column data block
     *
     * @param path     column path
     * @param blockNum Row Block Number ( RowBlock Index )
     * @param colNum   column Number ( column Index )
     */
    public abstract V get(K path, int blockNum, int colNum);

    /**
     * put Column data block to cache system
     *
     * @param path        column path
     * @param data        column data block
     * @param blockNum    RowBlock Number(RowBlock Index)
     * @param totalColNum total number of columns in a RowBlock
     * @param colNum      RowBlock colNumber
     * @param colSize     size of the column data block
     */
    public abstract void put(K path, V data, int blockNum, int totalColNum, int colNum, long colSize);

    /**
     * abstract method for remove one column
     *
     * @param path column data path
     */
    public abstract void remove(K path);
}
