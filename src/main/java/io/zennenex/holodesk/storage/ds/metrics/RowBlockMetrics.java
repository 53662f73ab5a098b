package io.zennenex.holodesk.storage.ds.metrics;

import java.util.ArrayList;

/**
 * Counters of one row block, with one ColumnMetrics per column (per column again on each reuse).
 */
public class RowBlockMetrics extends HolodeskMetrics {
  public int rowNums = 0;
  /** Raw bytes of the values put. */
  public long rowBlockSize = 0;
  /** Bytes of the spilled cube section, its flag byte included. */
  public int cubeSize = 0;
  public ArrayList<ColumnMetrics> columnMetrics = new ArrayList<ColumnMetrics>();
}
