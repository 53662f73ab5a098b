/*
 * Holds one byte stream presized to twice KeyChunks.DefaultChunkSize, 65536 bytes.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream;

public class BlockVectorElement {
    FastByteArrayOutputStream bos = new FastByteArrayOutputStream(KeyChunks.DefaultChunkSize * 2);
}
