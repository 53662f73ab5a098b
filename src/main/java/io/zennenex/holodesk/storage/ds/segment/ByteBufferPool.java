/*
 * Caches read-only memory maps of whole files in a RemoteReadPolicy constructed with MaxFile
 * (128). Entries are keyed by the file path with an optional UUID appended. getOrPutData returns a
 * slice of the cached map on a hit; on a miss it maps the file, offers the map to the cache and
 * returns a slice. The RandomAccessFile passed in is closed on both paths, so callers must reopen
 * it later. deleteEntry removes a key, printing rather than throwing any RuntimeException.
 */
package io.zennenex.holodesk.storage.ds.segment;

import io.zennenex.holodesk.storage.ds.column.block.cache.RemoteReadPolicy;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ByteBufferPool {

    static Log LOG = LogFactory.getLog(ByteBufferPool.class);

    private final int MaxFile = 128;
    private RemoteReadPolicy cacheFileByteBuffer;

    public ByteBufferPool(){
        cacheFileByteBuffer = new RemoteReadPolicy(MaxFile);
    }

    public void deleteEntry(String file) {
        deleteEntry(file, null);
    }

    public void deleteEntry(String file, UUID uuid){
        try {
                cacheFileByteBuffer.remove(fileAppendUUID(file, uuid));
        }catch(RuntimeException e){
          e.printStackTrace();
        }
    }

    private boolean putData(String file, ByteBuffer byteBuffer) {
        return cacheFileByteBuffer.put(file, byteBuffer);
    }

    public ByteBuffer getOrPutData(RandomAccessFile raf,
                                   File file, UUID uuid) throws IOException {

        String newFileName = fileAppendUUID(file.toString(), uuid);
        ByteBuffer byteBuffer;
        ByteBuffer cachedByteBuffer = cacheFileByteBuffer.get(newFileName);
        if (cachedByteBuffer != null) {
            raf.close();
            // Slicing gives each caller its own position and limit over the shared mapping, so one
            // reader advancing does not move another.
            return cachedByteBuffer.slice();
        }else{
            try {
                // The map covers 0 to the length at mapping time, and it is returned even if the
                // policy declines to store it.
                byteBuffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
                putData(newFileName, byteBuffer);
                return byteBuffer.slice();
            }finally {
                raf.close();
            }
        }
    }


    public ByteBuffer getOrPutData(RandomAccessFile raf, File file)
        throws IOException {
     return getOrPutData(raf, file, null);
    }

    /**
     * The UUID is appended with no separator, e.g. "/d/seg" + u.toString(). A null UUID uses the
     * bare path, which is the key shared with the overloads that take no UUID.
     */
    private String fileAppendUUID(String file, UUID uuid){
        String newFileName;
        if(uuid != null){
            newFileName = file + uuid.toString();
        }else{
            newFileName = file;
        }
        return newFileName;
    }
}
