/*
 * A plain package-private holder of width, index and per-row length fields.
 */
package io.zennenex.holodesk.storage.ds.column.block;

class FlatTrieResult {
    boolean isHomoWidth = true;
    int homoWidth;
    int idx;
    int[] rowLen;
    boolean useShortFootPrint = true;
}
