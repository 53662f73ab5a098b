/*
 * Keeps a bloom filter over the raw byte values of a block, sized for 5000 entries at a 0.03
 * false-positive rate. Values are added through build. spill writes the filter's BitSet with Java
 * object serialization behind a four-byte length, and load reads that layout back into the filter.
 */
package io.zennenex.holodesk.storage.ds.column.block.filter;

import io.zennenex.holodesk.filter.FilterRanges;
import io.zennenex.holodesk.filter.FilterTuple;
import io.zennenex.holodesk.utils.BloomFilter;

import it.unimi.dsi.fastutil.io.FastByteArrayInputStream;
import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.BitSet;

public class BloomBlockFilter extends BlockFilter {
  public static final double FalsePositiveProbability = 0.03;

  public static final int ExpectedSize = 5000;

  BloomFilter bf = new BloomFilter(FalsePositiveProbability, ExpectedSize);

  public void initFilter() {
    bf.initBitSet(null);
  }

  public BloomBlockFilter() {
  }

  public void build(byte[] value) throws IOException {
    bf.add(value);
  }

  public void spill(OutputStream out) throws IOException {
    // 65536 is only the starting capacity; the stream grows for larger bit sets, and length marks
    // how many of its bytes are in use.
    FastByteArrayOutputStream fbas = new FastByteArrayOutputStream(65536);
    ObjectOutputStream oos = new ObjectOutputStream(fbas);
    oos.writeObject(bf.bitSet());
    oos.close();

    DataOutputStream dos = new DataOutputStream(out);
    // The length prefix lets load take exactly the serialized bytes out of a buffer that may hold
    // further data after them.
    dos.writeInt(fbas.length);
    dos.write(fbas.array, 0, fbas.length);
  }

  public void load(ByteBuffer buffer) throws IOException {
    // Reading the length and then the bytes advances the buffer past this filter, leaving it at
    // whatever follows.
    int len = buffer.getInt();
    byte[] b = new byte[len];
    buffer.get(b);
    FastByteArrayInputStream fbas = new FastByteArrayInputStream(b);
    ObjectInputStream ois = new ObjectInputStream(fbas);
    try {
      bf.initBitSet((BitSet) ois.readObject());
    } catch (ClassNotFoundException e) {
      throw new IOException(e);
    } finally {
      ois.close();
    }
  }

  private boolean contains(FilterTuple tuple) {
    return true;
  }

  public boolean contains(FilterRanges ranges) {
    boolean contains = false;
    for (FilterTuple tuple : ranges.getRanges()) {
      if (contains(tuple)) {
        contains = true;
        break;
      }
    }
    return contains;
  }

  public void merge(BlockFilter other) {
    if (other instanceof BloomBlockFilter) {
      throw new RuntimeException("Not implementation exception.");
    } else {
      throw new RuntimeException("Internal Error.");
    }
  }

  /**
   * Replaces the filter with a new one of the same size and rate, dropping every added value.
   */
  public void reuse() {
    bf = new BloomFilter(FalsePositiveProbability, ExpectedSize);
  }
}
