/*
 * Holds buffers by file name up to a fixed count. put refuses new entries once full instead of
 * evicting, and remove drops an entry and frees its buffer through Spark's BlockManager.
 */
package io.zennenex.holodesk.storage.ds.column.block.cache;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.spark.storage.BlockManager;

public class RemoteReadPolicy {
    Log LOG = LogFactory.getLog(getClass());
    /**
     * Each policy keeps the limit it was created with.
     */
    private int MaxCapacity = 128;
    private ConcurrentHashMap<String, ByteBuffer> map = null;
    public RemoteReadPolicy(int maxSize) {
        this.MaxCapacity = maxSize;

        this.map = new ConcurrentHashMap<String, ByteBuffer>(MaxCapacity);
    }

    public boolean put(String fileName, ByteBuffer bb) {
        // Counts entries, not bytes; once full, even a put for a name already present returns
        // false.
        if (map.size() >= MaxCapacity) return false;
        map.put(fileName, bb);
        return true;
    }

    public ByteBuffer get(String fileName) {
        return map.get(fileName);
    }

    public void remove(String fileName) {
        ByteBuffer expiredByteBuffer = map.get(fileName);
        // The buffer is looked up before removal so it can still be disposed afterwards.
        map.remove(fileName);

        // use spark method to dispose this memory Mapped buffer
        BlockManager.dispose(expiredByteBuffer);
    }
    public int getSize() {
        return map.size();
    }

}
