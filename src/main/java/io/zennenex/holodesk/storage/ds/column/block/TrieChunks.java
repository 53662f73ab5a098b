/*
 * Stores trie nodes as fixed 24-byte records of six ints in a list of heap ByteBuffers, each
 * holding 512 nodes and addressed by node index. Node i sits in chunk i / 512 at byte offset (i %
 * 512) * 24; for example, node 1000 is in chunk 1 at offset 488 * 24 = 11712.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import java.nio.ByteBuffer;
import java.util.ArrayList;

class TrieChunks {
    final static int DefaultNodeInChunk = 512;

    ArrayList<ByteBuffer> chunkList = new ArrayList<ByteBuffer>();
    int chunkSize = 0;

    int nodeIdx = 0;

    TrieChunks() {
        chunkSize = TrieNode.NodeSize * DefaultNodeInChunk;
    }

    void readTrieNode(int index, TrieNode node) {
        ByteBuffer chunk = chunkList.get(index / DefaultNodeInChunk);

        int offset = (index % DefaultNodeInChunk) * TrieNode.NodeSize;
        node.valueStart = chunk.getInt(offset);
        node.valueLength = chunk.getInt(offset + 4);
        node.father = chunk.getInt(offset + 8);
        node.brother = chunk.getInt(offset + 12);
        node.firstChild = chunk.getInt(offset + 16);
        node.stats = chunk.getInt(offset + 20);
    }

    int appendTrieNode(TrieNode node) {
        int chunkIdx = nodeIdx / DefaultNodeInChunk;
        // A new chunk is added only when the next index starts a fresh chunk, so nodes must be
        // appended one after another.
        if (nodeIdx % DefaultNodeInChunk == 0 && chunkIdx == chunkList.size()) {
            chunkList.add(ByteBuffer.allocate(chunkSize));
        }

        ByteBuffer chunk = chunkList.get(nodeIdx / DefaultNodeInChunk);
        // Relative puts advance the chunk's position by 24 bytes per append; the absolute reads
        // and writes elsewhere leave that position alone.
        chunk.putInt(node.valueStart);
        chunk.putInt(node.valueLength);
        chunk.putInt(node.father);
        chunk.putInt(node.brother);
        chunk.putInt(node.firstChild);
        chunk.putInt(node.stats);

        return nodeIdx++;
    }

    void updateTrieNode(int index, TrieNode node) {
        ByteBuffer chunk = chunkList.get(index / DefaultNodeInChunk);

        int offset = (index % DefaultNodeInChunk) * TrieNode.NodeSize;
        chunk.putInt(offset, node.valueStart);
        chunk.putInt(offset + 4, node.valueLength);
        chunk.putInt(offset + 8, node.father);
        chunk.putInt(offset + 12, node.brother);
        chunk.putInt(offset + 16, node.firstChild);
        chunk.putInt(offset + 20, node.stats);
    }

    void modifyNode(int index, int field, int value) {
        ByteBuffer chunk = chunkList.get(index / DefaultNodeInChunk);
        // field is one of the TrieNode field constants, whose order matches the write order above,
        // so field 3 (BROTHER) is at byte 12 of the record.
        int offset = (index % DefaultNodeInChunk) * TrieNode.NodeSize + 4 * field;
        chunk.putInt(offset, value);
    }

    int getNodeField(int index, int field) {
        ByteBuffer chunk = chunkList.get(index / DefaultNodeInChunk);
        int offset = (index % DefaultNodeInChunk) * TrieNode.NodeSize + 4 * field;
        return chunk.getInt(offset);
    }

    long memsize() {
        return 64 + chunkSize * chunkList.size();
    }
}
