/*
 * Append-only byte store split into ByteBuffer chunks of chunkSize bytes. write keeps each key
 * inside one chunk and returns a global position, the chunk number times chunkSize plus the
 * offset. The readers divide that position by chunkSize and take the remainder to find the bytes
 * again.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

class KeyChunks {

    static final int DefaultChunkSize = 32 * 1024;

    ArrayList<ByteBuffer> chunkList = null;
    int idx = 0;
    int chunkSize = 0;

    KeyChunks(int defaultChunkSize) {
        chunkList = new ArrayList<>();
        this.chunkSize = defaultChunkSize;
        this.idx = 0;
    }

    byte getByte(int pos) {
        ByteBuffer buffer = chunkList.get(pos / chunkSize);
        return  buffer.get(pos % chunkSize);
    }

    int write(byte[] bw, int byteOffset, int length) throws IOException {

        if (length > chunkSize) {
            throw new IOException("Can't put key into keychunk, because key length exceed " + chunkSize + "");
        }

        if (idx == chunkList.size()) {
            chunkList.add(ByteBuffer.allocate(chunkSize));
        }

        int start;
        ByteBuffer chunk = chunkList.get(idx);
        // Needs strictly more room than length, so a key that exactly fills the rest moves on.
        // With 32768-byte chunks, position 32760 and length 8 go to chunk 1 and return 32768.
        if (chunk.remaining() > length) {
            start = chunk.position() + idx * chunkSize;
        } else {
            idx++;
            if (idx == chunkList.size()) {
                chunkList.add(ByteBuffer.allocate(chunkSize));
            }

            chunk = chunkList.get(idx);
            start = chunk.position() + idx * chunkSize;
        }

        chunk.put(bw, byteOffset, length);
        return start;
    }

    /**
     * Sets the chunk's position, the same cursor write appends at, before reading.
     */
    void readToByteArray(byte[] dst, int dstStart, int srcStart, int length) {
        ByteBuffer chunk = chunkList.get(srcStart / chunkSize);
        chunk.position(srcStart %  chunkSize);
        chunk.get(dst, dstStart, length);
    }

    void readToByteArray(FastByteArrayOutputStream fos, int srcStart, int length) throws IOException {
        ByteBuffer chunk = chunkList.get(srcStart / chunkSize);
        // Reads the backing array directly, leaving the chunk position unchanged.
        fos.write(chunk.array(), srcStart %  chunkSize, length);
    }

    long memsize() {
        return 4 * 16 +  chunkSize * chunkList.size();
    }
}
