/*
 * Read-only Segment backed by an existing iterator of ByteBuffers instead of a file. load returns
 * that iterator whatever size is asked for, and isFull always reports true. init, initBuilder,
 * flush and put all throw, and close does nothing, so the segment can only be read.
 */
package io.zennenex.holodesk.storage.ds.segment;

import io.zennenex.holodesk.storage.ds.column.block.RowBlockDS;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;

import org.apache.hadoop.conf.Configuration;

public class ByteBufferIteratorReadOnlySegment extends Segment {
  Iterator<ByteBuffer> bufferIter = null;

  public ByteBufferIteratorReadOnlySegment(int colnum, Iterator<ByteBuffer> bufferIter, String cacheKey) {
    // The file passed to the superclass is null; only the column count and the iterator are
    // supplied.
    super(colnum, null);
    this.bufferIter = bufferIter;
    // Only this constructor sets cacheKey; the other leaves the inherited value.
    this.cacheKey = cacheKey;
    mode = Segment.OpenMode.RO;
  }

  public ByteBufferIteratorReadOnlySegment(int colnum, Iterator<ByteBuffer> bufferIter) {
    super(colnum, null);
    this.bufferIter = bufferIter;
    mode = Segment.OpenMode.RO;
  }

  @Override
  public void init(Configuration conf, OpenMode mode) throws IOException {
    throw new RuntimeException("Unsupported method.");
  }

  @Override
  public void initBuilder(int[] columnType) throws IOException {
    throw new RuntimeException("Unsupported method.");
  }

  @Override
  public boolean isFull() {
    return true;
  }

  @Override
  protected void flush(RowBlockDS currentBlock) throws IOException {
    throw new RuntimeException("Unsupported method.");
  }

  @Override
  public void put(byte[][] value) throws IOException {
    throw new RuntimeException("Unsupported method.");
  }

  @Override
  public Iterator<ByteBuffer> load(long desiredEffectiveSize) throws IOException {
    // The same iterator object is returned on every call, so a second load resumes where the first
    // stopped instead of restarting.
    return bufferIter;
  }

  @Override
  public void close(boolean doCompaction) {
    //do nothing
  }
}
