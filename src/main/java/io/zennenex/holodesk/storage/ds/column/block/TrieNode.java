package io.zennenex.holodesk.storage.ds.column.block;

class TrieNode {
    /**
     * Six int fields of 4 bytes each.
     */
    final static int NodeSize = 24;
    final static int HotNodeOffset = 2;

    /**
     * Field indices for modifyNode and getNodeField; they must follow the write order in
     * TrieChunks.
     */
    final static int VALUE_START = 0;
    final static int VALUE_LENGTH = 1;
    final static int FATHER = 2;
    final static int BROTHER = 3;
    final static int FIRST_CHILD = 4;
    final static int STATS = 5; // stats & 0x1 == 1: leafNode

    int valueStart;     // node value start offset in values
    int valueLength;    // the value length
    int father;         // father node of the current node.
    int brother;        // next node that has the same father in sorted order.
    int firstChild;     // indicate which child is the first child.
    int stats;          // all other attributes for node, total 32 bit

    final boolean isLeafNode() {
        return (stats & 0x1) == 1;
    }

    /**
     * whether this node is reserved hotspot key node
     * @return true if this node is reserved for hotspot keys
     */
    final boolean isHotspotKey() {
        // firstChild of -2 or below encodes a hotspot key index, so -1 is not a hotspot marker.
        return firstChild <= -2;
    }

    final int hotspotKeyIndex() {
        // -2 maps to index 0 and -5 to index 3.
        return -(firstChild + 2);
    }

    final int getIndexInLeafChunk() {
        // Bits 1 to 31 of stats. The mask clears the sign bits copied in by the arithmetic shift.
        return (stats >> 1) & 0x7fffffff;
    }
}
