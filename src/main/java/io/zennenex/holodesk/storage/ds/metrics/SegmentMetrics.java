package io.zennenex.holodesk.storage.ds.metrics;

import java.util.ArrayList;

/**
 * Counters of one segment writer, with one RowBlockMetrics per row block it started.
 */
public class SegmentMetrics extends HolodeskMetrics {
  public int blockNum = 0;
  public long rowNum = 0;
  public ArrayList<RowBlockMetrics> rowBlockMetrics = new ArrayList<RowBlockMetrics>();
}
