/*
 * Contract for per-block value filters: build feeds values in, spill and load write and read the
 * summary, contains tests query ranges against it, merge combines two filters and reuse resets
 * one.
 */
package io.zennenex.holodesk.storage.ds.column.block.filter;

import io.zennenex.holodesk.filter.FilterRanges;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract class BlockFilter implements Serializable {

  public void initFilter() {
  }

  public abstract void build(byte[] value) throws IOException;

  public abstract void spill(OutputStream out) throws IOException;

  public abstract void load(ByteBuffer buffer) throws IOException;

  public abstract boolean contains(FilterRanges ranges);

  public abstract void merge(BlockFilter other);

  public abstract void reuse();
}
