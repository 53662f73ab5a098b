package io.zennenex.holodesk.storage.ds.metrics;

/**
 * Sizes in bytes of one column block, filled in while it is built and spilled.
 */
public class ColumnMetrics extends HolodeskMetrics {
  /** Raw bytes of the values put. */
  public long itemSize = 0;
  /** Bytes of the spilled dictionary. */
  public long dictionarySize = 0;
  /** Bytes of the spilled row index and inverted index. */
  public long indexSize = 0;
}
