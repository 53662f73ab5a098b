/*
 * Read-only Segment that serves windows of row blocks from a memory-mapped segment file,
 * optionally shared through a ByteBufferPool under a path-plus-UUID key. getBlockByteBuffer maps
 * the file, skips offset blocks, then re-encodes up to length blocks through
 * RowBlockDS.reencodingBlock with needColumns and orFilters. It returns either a one-byte END or
 * EMPTY flag or a new buffer of re-encoded bytes, and offset = length = -1 returns the whole
 * mapping. The pool entry is removed once a window reaches the end of the file, and flush, load
 * and close all throw.
 */
package io.zennenex.holodesk.storage.ds.segment;

import io.zennenex.holodesk.filter.FilterRanges;
import io.zennenex.holodesk.storage.ds.column.block.RowBlockDS;

import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PartReadSegment extends Segment {
    Log LOG = LogFactory.getLog(getClass());

    private ByteBuffer byteBuffer = null;
    private ByteBufferPool bufferPool = null;
    private UUID uuid = null;

    public PartReadSegment(File file, ByteBufferPool bbp) {
        super(-1, file);
        this.bufferPool = bbp;
        mode = OpenMode.RO;
    }

    /**
     * Must be set before getBlockByteBuffer so the pool key built while loading matches the one
     * deleteEntry removes.
     */
    public void setUUID(UUID uuid){
        this.uuid = uuid;
    }

    @Override
    protected void flush(RowBlockDS currentBlock) throws IOException {
        throw new RuntimeException("Unsupported method.");
    }

    @Override
    public Iterator<ByteBuffer> load(long desiredEffectiveSize) throws IOException {
        throw new RuntimeException("Unsupported method.");
    }

    @Override
    public void close(boolean doCompaction) throws IOException {
        throw new RuntimeException("Unsupported method.");
    }

    private void loadFile(long desiredEffectiveSize) throws IOException {
        // A zero-length file is treated like a missing one and raises the same error.
        if (file != null && file.exists() && file.length() > 0) {
            // Loading closes the file, so a later request on this segment opens it again.
            if (!raf.getChannel().isOpen()) raf = new RandomAccessFile(file, "r");
            //load whole file to mem
            if(bufferPool != null) {
                byteBuffer = bufferPool.getOrPutData(raf, file, uuid);
            }else{

                try {
                    // Only the path without the pool honours desiredEffectiveSize;
                    // getBlockByteBuffer passes -1, so the whole file is mapped.
                    if (desiredEffectiveSize >= 0) {
                        //map part of file;
                        byteBuffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, desiredEffectiveSize);
                    } else {
                        //map all of file;
                        byteBuffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
                    }
                }finally{
                    raf.close();
                }
            }
        } else {
            throw new RuntimeException("The file is not in the executor");
        }
    }

    public ByteBuffer getBlockByteBuffer(int offset, int length, boolean[] needColumns, HashMap<Integer, FilterRanges>[] orFilters) throws IOException{
        // Every call re-maps from position 0, so offset always counts blocks from the start of the
        // file.
        loadFile(-1);
        int index = 0;
        // A non-empty mapping is returned whole and rewound; an empty one yields the END flag.
        if (offset == -1 && length == -1) {
            if(byteBuffer != null && byteBuffer.hasRemaining()){
                byteBuffer.rewind();
                return byteBuffer;
            }
            return (ByteBuffer) ByteBuffer.allocate(1).put(Segment.SEGMENT_END_FLAG).flip();
        }
        RowBlockDS block = new RowBlockDS(columnBlockTypes);
        block.init(conf);

        //skip offset;
        while (byteBuffer.hasRemaining() && (index < offset)) {
            block.skipBlock(byteBuffer);
            index++;
        }

        if(!byteBuffer.hasRemaining()){
            deleteEntry();
            return (ByteBuffer) ByteBuffer.allocate(1).put(Segment.SEGMENT_END_FLAG).flip();
        }

        //reencoding length;
        index = 0;
        FastByteArrayOutputStream fos = new FastByteArrayOutputStream();
        // With offset 2 and length 3 over 10 blocks, blocks 2, 3 and 4 are re-encoded.
        while (byteBuffer.hasRemaining() && (index < length)) {
            block.reencodingBlock(fos, byteBuffer, needColumns, orFilters);
            index++;
        }

        //returnByteBuffer
        ByteBuffer result ;
        if(index != 0){
            // The EMPTY flag means blocks were consumed but nothing was written, which is
            // different from END.
            if(fos.position() == 0)
                return (ByteBuffer) ByteBuffer.allocate(1).put(Segment.SEGMENT_EMPTY_FLAG).flip();
            // Exactly position() bytes are copied because the stream's backing array can be longer
            // than what was written.
            result = ByteBuffer.allocate((int) fos.position());

            if(!byteBuffer.hasRemaining()) deleteEntry();
            return (ByteBuffer) result.put(fos.array, 0 , (int)fos.position()).flip();
        }else{
            // The buffer had bytes left here, so index is 0 only when length was 0 or less.
            deleteEntry();
            return (ByteBuffer) ByteBuffer.allocate(1).put(Segment.SEGMENT_END_FLAG).flip();
        }
    }

    /**
     * Uses the same path-plus-UUID key as loading and does nothing when there is no pool.
     */
    private void deleteEntry(){
        if(bufferPool != null) bufferPool.deleteEntry(this.file.toString(), uuid);
    }
}
