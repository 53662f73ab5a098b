/*
 * Stores eight-byte leaf records, a trie node int then a key length int, in 4096-byte heap buffers
 * of 512 records each. Record i lives in chunk i / 512 at byte (i % 512) * 8, so index 513 is
 * chunk 1, offset 8.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class LeafChunks {
    static final int DefaultNodeInChunk = 512;

    ArrayList<ByteBuffer> chunkList = new ArrayList<ByteBuffer>();
    int idx;
    int chunkSize = 0;

    LeafChunks() {
        this.idx = 0;
        this.chunkSize = 8 * DefaultNodeInChunk;
    }

    void readLeafNode(int index, Leaf leaf) {
        ByteBuffer chunk = chunkList.get(index / DefaultNodeInChunk);
        int offset = index % DefaultNodeInChunk * 8;
        leaf.index = chunk.getInt(offset);
        leaf.keyLength = chunk.getInt(offset + 4);
    }

    /**
     * Relative putInt advances the chunk position, so records land in index order. The record is
     * written before the limit check, which throws once idx passes 65534.
     */
    int appendLeafNode(int trieNode, int keyLength) {
        int chunkIdx = idx / DefaultNodeInChunk;
        if (idx % DefaultNodeInChunk == 0 && chunkIdx == chunkList.size()) {
            chunkList.add(ByteBuffer.allocate(chunkSize));
        }

        ByteBuffer chunk = chunkList.get(chunkIdx);
        chunk.putInt(trieNode);
        chunk.putInt(keyLength);
        if (idx > 64 * 1024 - 2) {
            throw new RuntimeException("Internal error.");
        }
        return idx++;
    }

    /**
     * Overwrites only the trie node int of a record.
     */
    void modifyNode(int index, int value) {
        ByteBuffer chunk = chunkList.get(index / DefaultNodeInChunk);
        int offset = index % DefaultNodeInChunk * 8;
        chunk.putInt(offset, value);
    }

    long memsize() {
        return 4 * 16 +  chunkSize * chunkList.size();
    }
}
