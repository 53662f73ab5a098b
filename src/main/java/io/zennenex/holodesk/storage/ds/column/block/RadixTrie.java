/*
 * Stores byte-string keys in a radix trie whose nodes, key bytes and leaves live in three chunked
 * stores addressed by integer index, and gives each distinct key a leaf index. putKey and findKey
 * walk down from root node 0 comparing node bytes; putKey also splits nodes and appends children
 * as it goes. get rebuilds a key from its leaf index by following father links up to the root. A
 * node with branches can be switched to a 258-entry hotspot table that finds a child directly from
 * the next key byte. flatSortedValues walks the trie depth-first in unsigned byte order and writes
 * every key, prefix-compressed, into sorted arrays; the scratch TrieNode fields are shared by all
 * these methods, so calls on one instance must not overlap.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class RadixTrie {
    /**
     * Node records by index, raw key bytes referenced by a node's valueStart and valueLength, and
     * leaf records that point back to their trie node and hold the full key length.
     */
    KeyChunks keyChunk;
    TrieChunks trieChunk;
    LeafChunks leafChunk;

    /**
     * Scratch nodes reused instead of allocated: the visited node is read into reusedNode, child
     * scans use newNode, and appended or walked nodes use leafNode. A recursive call overwrites
     * them, so each method finishes with its copy before it recurses.
     */
    TrieNode reusedNode = new TrieNode();
    TrieNode newNode = new TrieNode();
    TrieNode leafNode = new TrieNode();
    Leaf reusedLeaf = new Leaf();

    /**
     * Tables survive reset; only the first hotSpotsSize are in use, and the rest are refilled when
     * taken again.
     */
    ArrayList<int[]> hotSpots = new ArrayList<int[]>();
    int hotSpotsSize = 0;

    /**
     * At most 65535 tables; once that many exist, nodes keep scanning their sibling lists.
     */
    static final int MaxHotSpots = (2 << 15) - 1;
    /**
     * A node is upgraded once a lookup steps past this many non-matching children.
     */
    static final int HotSpotsFactor = 1;
    /**
     * Slots 0 to 255 hold the child for each first byte, slot 256 the first child and slot 257 the
     * last child.
     */
    static final int HotSpotsKeyLength = 256 + 2;

    /**
     * When false, no node is upgraded and every child lookup scans the sibling list.
     */
    boolean useHotSpotKey = true;

    /**
     * Builds no stores and no root; only the two-argument constructor does both.
     */
    public RadixTrie() {
    }

    /**
     * The root is appended first after the stores are emptied, and putKey, findKey and get treat
     * node 0 as the root. Its empty value sends every lookup straight to child search, and stats 0
     * keeps it internal until an empty key is put.
     */
    private final void genRoot() {
        initTrieNode(reusedNode);
        reusedNode.valueStart = 0;
        reusedNode.valueLength = 0;
        reusedNode.stats = 0;
        trieChunk.appendTrieNode(reusedNode);
    }

    public RadixTrie(int chunkSize, boolean useHotspot) {
        keyChunk = new KeyChunks(chunkSize);
        trieChunk = new TrieChunks();
        leafChunk = new LeafChunks();
        useHotSpotKey = useHotspot;
        genRoot();
    }

    /**
     * Rewinds all three stores and clears their buffers without freeing them, recreates the root,
     * and marks every hotspot table free for reuse.
     */
    public void reset() {
        keyChunk.idx = 0;
        for (ByteBuffer b : keyChunk.chunkList) {
            b.clear();
        }

        trieChunk.nodeIdx = 0;
        for (ByteBuffer b : trieChunk.chunkList) {
            b.clear();
        }

        leafChunk.idx = 0;
        for (ByteBuffer b : leafChunk.chunkList) {
            b.clear();
        }

        genRoot();
        hotSpotsSize = 0;
    }

    /**
     * Makes an existing trie node a leaf: the leaf store records the node index and the full key
     * length, and the node's stats take the encoded leaf index. The returned leaf index is what
     * putKey hands back as the key's id.
     */
    private final int genLeafNode(int trieChunkIdx, int keyLength, int orgStats) {
        int leafIdx = leafChunk.appendLeafNode(trieChunkIdx, keyLength);
        // leaf idx starts from 0, so it is shifted left by one and the low bit
        // marks the node as a leaf (0 means trie internal node, 1 means leaf node)
        trieChunk.modifyNode(trieChunkIdx, TrieNode.STATS, leafIdx << 1 | 1);
        return leafIdx;
    }

    /**
     * -1 in a link means none; lower negatives carry the sibling-relative father and hotspot
     * encodings.
     */
    private final void initTrieNode(TrieNode node) {
        node.father = -1;
        node.brother = -1;
        node.firstChild = -1;
    }

    /**
     * Resolves the first child whether the link is a plain index or refers to a hotspot table,
     * whose slot 256 keeps the first child.
     */
    private int firstChild(TrieNode n) {
        if (n.isHotspotKey()) {
            return hotSpots.get(n.hotspotKeyIndex())[256];
        } else {
            return n.firstChild;
        }
    }

    /**
     * Reads from the store instead: a stored value of -2 or lower names table -(v+2), for example
     * -2 is table 0 and -5 is table 3.
     */
    private int firstChild(int n) {
        int firstChildV = trieChunk.getNodeField(n, TrieNode.FIRST_CHILD);
        if (firstChildV <= -2) {
            return hotSpots.get(-(firstChildV + 2))[256];
        } else {
            return firstChildV;
        }
    }

    /**
     * Only a first child stores its real father; later siblings store -(first sibling)-1, for
     * example -8 means sibling node 7, whose father field is read instead. Node 0 is the root and
     * never a sibling, so this encoding is always below -1.
     */
    private int getFather(TrieNode n) {
        int fatherv = n.father;
        if (fatherv < -1) {
            return getFather(-(fatherv+1));
        } else {
            return fatherv;
        }
    }

    /**
     * One hop is enough, because a first child always stores its real father.
     */
    private int getFather(int n) {
        int fatherv = trieChunk.getNodeField(n, TrieNode.FATHER);
        if (fatherv < -1) {
            return getFather(-(fatherv+1));
        } else {
            return fatherv;
        }
    }

    /**
     * Builds a table from fatherNode's current children, keyed by the first byte of each child's
     * value. Then fatherNode.firstChild, both in memory and in the store at nodeId, becomes
     * -1-hotSpotsSize, which firstChild decodes back to this table. Brother links stay in place,
     * so new children are still chained after the child in slot 257.
     */
    private void upgradeNodeToHotspot(int nodeId, TrieNode fatherNode) {
        int hs[];
        if (hotSpotsSize == hotSpots.size()) {
            hs = new int[HotSpotsKeyLength];
            hotSpots.add(hs);
        } else {
            hs = hotSpots.get(hotSpotsSize);
        }
        // A reused table still holds old entries, and -1 marks an empty slot.
        Arrays.fill(hs, -1);
        hotSpotsSize++;

        int child = fatherNode.firstChild;
        // hs[256] holds the first child, hs[257] the last child
        hs[256] = child;
        int next;
        // Children are chained through brother; the one whose brother is negative is the last and
        // is recorded in slot 257.
        while (child > 0) {
            byte b = keyChunk.getByte(trieChunk.getNodeField(child, TrieNode.VALUE_START));
            hs[b & 0xFF] = child;

            next = trieChunk.getNodeField(child, TrieNode.BROTHER);
            if (next < 0) {
                hs[257] = child;
                child = next;
                break;
            } else {
                child = next;
            }
        }
        fatherNode.firstChild = -1-hotSpotsSize;
        trieChunk.modifyNode(nodeId, TrieNode.FIRST_CHILD, fatherNode.firstChild);
    }

    /**
     * Splits the node at index current after splitPos bytes. It keeps the first splitPos bytes at
     * the same index, and a new node takes the rest together with the old children, hotspot link
     * and leaf state and becomes its first child. If the key is used up at the split, the
     * shortened node becomes the leaf; otherwise a node holding the remaining key bytes is added
     * as the new node's brother. Example: node "abc" and key "abd" give "ab" with children "c",
     * the old leaf, and "d", the new leaf whose index is returned.
     */
    int splitNode(TrieNode oldNode, int current, int splitPos, byte[] key, int start, int stop, int keyLength)
            throws IOException {
        newNode.valueStart = oldNode.valueStart + splitPos;
        newNode.valueLength = oldNode.valueLength - splitPos;
        oldNode.valueLength = splitPos;
        newNode.father = current;
        newNode.brother = -1;
        newNode.stats = oldNode.stats;
        newNode.firstChild = oldNode.firstChild;

        int newNodeIdx = trieChunk.appendTrieNode(newNode);
        oldNode.firstChild = newNodeIdx; // oldNode index is not changed.

        // re-parent newNode's first child; its brothers refer to it
        int child = firstChild(newNode);
        // firstChild decodes an inherited hotspot link, so the table now belongs to the new node
        // and the shortened node gets a plain child link.
        if (child > 0) {
            trieChunk.modifyNode(child, TrieNode.FATHER, newNodeIdx);
            child = trieChunk.getNodeField(child, TrieNode.BROTHER);
        }

        // A leaf record points at its trie node, so it moves to the new node, which now ends where
        // the old key ends; the shortened node becomes internal.
        if (oldNode.isLeafNode()) {
            leafChunk.modifyNode(newNode.getIndexInLeafChunk(), newNodeIdx);
            oldNode.stats = 0;
        }

        // Writes back the shortened length, the new child link and stats before anything else is
        // appended.
        trieChunk.updateTrieNode(current, oldNode);

        if (stop - start == 0) {
            return genLeafNode(current, keyLength, oldNode.stats);
        }

        // create the node holding the rest of the key
        int length = stop - start;
        initTrieNode(leafNode);
        int keyIdx = keyChunk.write(key, start, length);
        leafNode.valueStart = keyIdx;
        leafNode.valueLength = length;
        // The father is encoded as sibling newNodeIdx, as getFather expects.
        leafNode.father = -newNodeIdx - 1;
        leafNode.stats = 0;
        int leafIdx = trieChunk.appendTrieNode(leafNode);
        trieChunk.modifyNode(newNodeIdx, TrieNode.BROTHER, leafIdx);

        // The shortened node now has two children, so it may get a table at once; its firstChild
        // is still a plain index here, which the upgrade walks from.
        if (useHotSpotKey && hotSpotsSize < MaxHotSpots)
            upgradeNodeToHotspot(current, oldNode);
        return genLeafNode(leafIdx, keyLength, leafNode.stats);
    }

    /**
     * Finds the child of fatherNode, at index father, whose value starts with key[start] and
     * descends into it through putKey, or appends a new leaf child with all remaining bytes when
     * none matches. Without a table the sibling list is scanned and brother ends on the last child
     * passed; with a table the child comes from its byte slot and brother is the recorded last
     * child. A new node goes after brother, or becomes the first child when there are no children.
     */
    private final int findCompressedChildAndPutKey(TrieNode fatherNode, int father, byte[] key, int start, int stop, int keyLength)
            throws IOException {
        int brother = -1;
        int current = -1;
        if (!fatherNode.isHotspotKey()) {
            brother = fatherNode.firstChild;
            current = fatherNode.firstChild;
            int childrenCount = 0;
            while (current >= 0) {
                trieChunk.readTrieNode(current, newNode);
                if (newNode.valueLength == 0) {
                    // impossible, at least valueLength should be 1 (one byte)
                    throw new IOException("Algortihm error : Key length must be zero");
                }
                byte k = keyChunk.getByte(newNode.valueStart);
                if (k == key[start]) {
                    break;
                }
                brother = current;
                current = newNode.brother;
                childrenCount++;
            }
            // upgrade to a hotspot once the node has enough branches,
            // and stop upgrading once MaxHotSpots is reached
            if (useHotSpotKey && childrenCount >= HotSpotsFactor && hotSpotsSize < MaxHotSpots) {
                // Because fatherNode now counts as a hotspot, a new leaf added below is also
                // entered in the fresh table.
                upgradeNodeToHotspot(father, fatherNode);
            }
        } else {
            byte b = key[start];
            int[] hs = hotSpots.get(fatherNode.hotspotKeyIndex());
            // -1 in the slot means no child starts with this byte.
            current = hs[b & 0xFF];
            brother = hs[257];
        }

        if (current < 0) {
            // not found
            int length = stop - start;
            int keyIdx = keyChunk.write(key, start, length);

            initTrieNode(leafNode);
            leafNode.valueStart = keyIdx;
            leafNode.valueLength = length;
            leafNode.stats = 1;

            if (brother < 0) {
                leafNode.father = father;
            } else {
                // Later siblings store the encoded first child, resolved through the table when
                // fatherNode has one.
                leafNode.father = -firstChild(father)-1;
            }
            int leafIdx = trieChunk.appendTrieNode(leafNode);

            if(brother < 0) {
                trieChunk.modifyNode(father, TrieNode.FIRST_CHILD, leafIdx);
            } else {
                trieChunk.modifyNode(brother, TrieNode.BROTHER, leafIdx);
                // The table must also learn the new child's byte slot and that it is now the last
                // child.
                if (fatherNode.isHotspotKey()) {
                    int[] hs = hotSpots.get(fatherNode.hotspotKeyIndex());
                    byte b = key[start];
                    hs[b & 0xFF] = leafIdx;
                    hs[257] = leafIdx;
                }
            }
            return genLeafNode(leafIdx, keyLength, leafNode.stats);
        } else {
            return putKey(key, start, stop, keyLength, current);
        }
    }

    /**
     * Adds key[start, start+length) and returns its leaf index; putting a key already present
     * returns the existing index, and an empty key makes the root a leaf.
     */
    public int putKey(byte[] key, int start, int length) throws IOException {
        return putKey(key, start, start + length, length, 0);
    }

    /**
     * Matches the node at index current against key[start, stop), while keyLength stays the full
     * key length for the leaf record. splitPos stays -1 if every compared byte agrees, and then
     * the node value equals the rest of the key, is shorter (descend to a child), or is longer
     * (the key ends inside it). Example: with "abc" stored, putting "ab" splits after 2 bytes and
     * the node "ab" becomes a leaf.
     */
    int putKey(byte[] key, int start, int stop, int keyLength, int current) throws IOException {
        trieChunk.readTrieNode(current, reusedNode);

        int splitPos = -1;
        for (int i = 0;
                 i < reusedNode.valueLength && start + i < stop;
                 i++) {
            byte b = keyChunk.getByte(reusedNode.valueStart + i);
            if (b != key[start + i]) {
                splitPos = i;
                break;
            }
        }
        if (splitPos < 0) {
            if (reusedNode.valueLength == stop - start) {
                // already exists
                if (!reusedNode.isLeafNode()) {
                    initTrieNode(newNode);
                    return genLeafNode(current, keyLength, reusedNode.stats);
                } else {
                    return reusedNode.getIndexInLeafChunk();
                }
            } else if (reusedNode.valueLength < stop - start) {
                return findCompressedChildAndPutKey(reusedNode, current, key, start+reusedNode.valueLength, stop, keyLength);
            } else {
                // the key ends inside this node
                splitPos = stop - start;
                return splitNode(reusedNode, current, splitPos, null, 0, 0, keyLength);
            }
        } else if (splitPos == 0) {
            throw new RuntimeException("Algorithm Error!");
        } else {
            return splitNode(reusedNode, current, splitPos, key, start + splitPos, stop, keyLength);
        }
    }

    /**
     * Returns the key's leaf index, or -1 if it was never put; the trie is not changed, though the
     * scratch nodes are overwritten.
     */
    public int findKey(byte[] key, int start, int length) throws IOException{
        return findKey(key, start, start + length, length, 0);
    }

    /**
     * Same walk as putKey but without changes: a key that ends inside a node, differs from it, or
     * ends on an internal node is absent. Example: with only "abc" stored, "ab" ends inside the
     * node and "abd" differs at byte 2, so both give -1.
     */
    int findKey(byte[] key, int start, int stop, int keyLength, int current) throws IOException{
        trieChunk.readTrieNode(current, reusedNode);

        int splitPos = -1;
        for (int i = 0;
             i < reusedNode.valueLength && start + i < stop;
             i++) {
            byte b = keyChunk.getByte(reusedNode.valueStart + i);
            if (b != key[start + i]) {
                splitPos = i;
                break;
            }
        }
        if (splitPos < 0) {
            if (reusedNode.valueLength == stop - start) {
                // exact match of the node
                if (!reusedNode.isLeafNode()) {
                    // not found
                    return -1;
                }
                return reusedNode.getIndexInLeafChunk();
            } else if (reusedNode.valueLength < stop - start) {
                return findCompressedChildOnly(reusedNode, current, key, start+reusedNode.valueLength, stop, keyLength);
            } else {
                splitPos = reusedNode.valueLength - (stop - start);
                // the key ends inside this node, so it is not contained
                return -1;
            }
        } else if (splitPos == 0) {
            throw new RuntimeException("Algorithm Error!");
        } else {
            // mismatch
            return -1;
        }
    }

    /**
     * Child lookup for findKey: a byte-slot read from a table or a scan of the sibling list,
     * giving -1 if no child starts with key[start].
     */
    private final int findCompressedChildOnly(TrieNode fatherNode, int father, byte[] key, int start, int stop, int keyLength)
            throws IOException {
        int current = -1;
        if (!fatherNode.isHotspotKey()) {
            current = fatherNode.firstChild;
            while (current >= 0) {
                trieChunk.readTrieNode(current, newNode);
                if (newNode.valueLength == 0) {
                    // impossible, at least valueLength should be 1 (one byte)
                    throw new IOException("Algortihm error : Key length must be zero");
                }
                byte k = keyChunk.getByte(newNode.valueStart);
                if (k == key[start]) {
                    break;
                }
                current = newNode.brother;
            }
        } else {
            byte b = key[start];
            int[] hs = hotSpots.get(fatherNode.hotspotKeyIndex());
            current = hs[b & 0xFF];
        }
        if (current < 0) {
            // not contained
            return -1;
        } else {
            return findKey(key, start, stop, keyLength, current);
        }
    }

    /**
     * Each node on the path from the leaf up holds one slice of the key, so slices are copied from
     * the end of the key backwards and the root's empty value is never read. Example: with root,
     * "ab" and "d", the node "d" fills key[2] and "ab" fills key[0..1].
     */
    byte[] get(int idx) {
        leafChunk.readLeafNode(idx, reusedLeaf);
        byte[] key = new byte[reusedLeaf.keyLength];
        int current = reusedLeaf.index;
        int keyIdx = key.length;
        // walk up to the root, filling the key from its end
        while (current > 0) {
            trieChunk.readTrieNode(current, leafNode);
            keyIdx -= leafNode.valueLength;
            keyChunk.readToByteArray(key, keyIdx, leafNode.valueStart, leafNode.valueLength);
            current = getFather(leafNode);
        }
        return key;
    }

    public int getHotSpotSize() {
        return hotSpotsSize;
    }

    /**
     * Orders siblings by the first byte of their value, unsigned, as the hotspot tables do.
     */
    class ChildKV implements Comparable<ChildKV> {
        int child;
        byte v;
        ChildKV(int child, byte v) {
            this.child = child;
            this.v = v;
        }
        /**
         * Equal signed bytes are also equal unsigned, so this agrees with the unsigned ordering
         * above.
         */
        public int compareTo(ChildKV childKV) {
            if ((v & 0xFF) < (childKV.v & 0xFF)) {
                return -1;
            } else if (v == childKV.v) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * Walks depth-first from node current and writes every key in unsigned byte order: chunk[i]
     * holds the i-th key, possibly prefix-compressed, ftr.rowLen[i] its full length, and index
     * maps leaf index to i. buffer holds the path bytes down to this node. recordLength comes in
     * as the prefix length shared with the previously written key, and the return value is that
     * length at the parent's level.
     */
    int flatSortedValues(byte [][]chunk, int[] index, FastByteArrayOutputStream buffer,
                         int current, FlatTrieResult ftr, int recordLength, double compressRatio) throws IOException {
        if (chunk.length == 0) {
            return 0;
        }

        // A fresh node rather than a scratch one, since recursion overwrites the scratch nodes and
        // this node's links and length are read after its children.
        TrieNode localTrieNode = new TrieNode();
        trieChunk.readTrieNode(current, localTrieNode);
        keyChunk.readToByteArray(buffer, localTrieNode.valueStart, localTrieNode.valueLength);
        int currBufferLength = buffer.length;

        if (localTrieNode.isLeafNode()) {
            int blen = buffer.length;

            // Any key longer than 65534 bytes clears useShortFootPrint for the whole result.
            if (blen > ((2 << 15) - 2)) {
                ftr.useShortFootPrint = false;
            }

            ftr.rowLen[ftr.idx] = blen;

            int compressedBlen = 0;
            int copyStart = 0;
            // The shared prefix is part of the path already in buffer, so it cannot be longer than
            // this key.
            if (blen < recordLength) {
                throw new IOException("Internal error");
            }

            // drop the prefix shared with the previous record when it is long enough
            if (((double) recordLength / blen) > compressRatio && recordLength > 4) {
                // Example: the previous key is 8 bytes and this 8-byte key shares 6; with
                // compressRatio 0.5, 6/8 = 0.75 > 0.5 and 6 > 4, so only the last 2 bytes are
                // stored while rowLen keeps 8.
                copyStart = recordLength;
                compressedBlen = blen -recordLength;
            } else {
                copyStart = 0;
                compressedBlen = blen;
            }
            byte[] b = new byte[compressedBlen];
            System.arraycopy(buffer.array, copyStart, b, 0, compressedBlen);
            chunk[ftr.idx] = b;
            // Lets callers go from the leaf index putKey returned to the key's sorted position.
            index[localTrieNode.getIndexInLeafChunk()] = ftr.idx;

            // Tracks whether every key has the same width as the first.
            if (ftr.idx == 0) {
                ftr.homoWidth = blen;
                ftr.isHomoWidth = true;
            } else if (blen != ftr.homoWidth) {
                ftr.isHomoWidth = false;
            }

            // Keys below this leaf share its whole path as their prefix.
            recordLength = blen;
            ftr.idx++;
        }

        int child = -1;
        // A table is already in byte order; a plain sibling list is collected and sorted by
        // unsigned first byte.
        if (!localTrieNode.isHotspotKey()) {
            child = localTrieNode.firstChild;
            ArrayList<ChildKV> childList = new ArrayList<ChildKV>(6);
            while (child >= 0) {
                trieChunk.readTrieNode(child, newNode);
                byte v = keyChunk.getByte(newNode.valueStart);
                childList.add(new ChildKV(child, v));
                child = newNode.brother;
            }
            Collections.sort(childList);
            for(ChildKV childKV : childList) {
                // Cuts buffer back to this node's path before the child appends its bytes.
                buffer.length = currBufferLength;
                buffer.position(buffer.length());
                recordLength = flatSortedValues(chunk, index, buffer, childKV.child, ftr, recordLength, compressRatio);
            }
            if (child >= 0) {
                throw new IOException("Internal error, this child must be -1");
            }
        } else {
            int[] hs = hotSpots.get(localTrieNode.hotspotKeyIndex());
            for (int i = 0; i < 256; i++) {
                child = hs[i];
                if (child >= 0) {
                    buffer.length = currBufferLength;
                    buffer.position(buffer.length());
                    recordLength = flatSortedValues(chunk, index, buffer, child, ftr, recordLength, compressRatio);
                }
            }
        }
        // Going back up, this node's bytes are dropped, so the caller's next child sees the prefix
        // length at the parent.
        if (recordLength > 0) {
            recordLength -= localTrieNode.valueLength;
        }
        return recordLength;
    }
}
