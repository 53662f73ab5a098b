/*
 * Two ints that LeafChunks.readLeafNode fills from one eight-byte leaf record.
 */
package io.zennenex.holodesk.storage.ds.column.block;

class Leaf {
    int index;
    int keyLength;
}
