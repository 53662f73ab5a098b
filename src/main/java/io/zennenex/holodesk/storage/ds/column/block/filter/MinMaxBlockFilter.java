/*
 * Summarizes a block by the smallest and largest values it has seen, ordered by Bytes.compareTo,
 * so a query can skip blocks whose range cannot match. spill writes a flag byte, which is 1 for no
 * values or 0 followed by min and max, each as a four-byte length and its bytes; load reads that
 * layout back. merge widens one summary by another.
 */
package io.zennenex.holodesk.storage.ds.column.block.filter;

import io.zennenex.holodesk.filter.FilterRanges;
import io.zennenex.holodesk.filter.FilterTuple;
import io.zennenex.holodesk.filter.TupleType;
import io.zennenex.holodesk.utils.Bytes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class MinMaxBlockFilter extends BlockFilter {

  byte[] min = null;
  byte[] max = null;

  public MinMaxBlockFilter() {
  }

  /**
   * The first value sets both bounds, and after that each bound only moves outward; e.g. values
   * [5], [2], [9] give min [2] and max [9]. The given array is kept by reference, not copied.
   */
  public void build(byte[] value) {
    if (min != null && max != null) {
      if (Bytes.compareTo(min, value) > 0) {
        min = value;
      }
      if (Bytes.compareTo(max, value) < 0) {
        max = value;
      }
    }
    if (min == null) {
      min = value;
    }
    if (max == null) {
      max = value;
    }
  }

  private final boolean isEmptyFilter() {
    return min == null || max == null;
  }

  public void spill(OutputStream out) throws IOException {
    DataOutputStream dos = new DataOutputStream(out);
    if (isEmptyFilter()) {
      dos.write(1);
    } else {
      dos.write(0);
      dos.writeInt(min.length);
      dos.write(min, 0, min.length);
      dos.writeInt(max.length);
      dos.write(max, 0, max.length);
    }
  }

  public void load(ByteBuffer buffer) throws IOException {
    boolean isEmpty = buffer.get() == 1;
    if (!isEmpty) {
      int len = buffer.getInt();
      min = new byte[len];
      buffer.get(min);

      len = buffer.getInt();
      max = new byte[len];
      buffer.get(max);
    }
  }

  private boolean contains(FilterTuple tuple) {
    return tuple.satisfy(min, max);
  }

  /**
   * A filter with no values matches nothing. LikeBytes and DecimalMinMax tuples are not checked
   * against the bounds and count as a possible match; otherwise the block matches if any tuple
   * satisfies min and max, so an empty range list yields false.
   */
  public boolean contains(FilterRanges ranges) {
    if (min != null && max != null) {
      boolean contains = false;
      for (FilterTuple ft : ranges.getRanges()) {
        if (ft.getType() == TupleType.LikeBytes || ft.getType() == TupleType.DecimalMinMax) {
          contains = true;
          break;
        } else {
          if (contains(ft)) {
            contains = true;
            break;
          }
        }
      }
      return contains;
    }
    return false;
  }

  public void merge(BlockFilter other) {
    if (other instanceof MinMaxBlockFilter) {
      MinMaxBlockFilter of = (MinMaxBlockFilter) other;
      // A missing bound on either side keeps the other side's bound; e.g. min [3] merged with [1]
      // becomes [1], and merging an empty filter changes nothing.
      if ((min == null && of.min != null) || (min != null && of.min != null && Bytes.compareTo(of.min, min) < 0)) {
        min = of.min;
      }
      if ((max == null && of.max != null) || (max != null && of.max != null && Bytes.compareTo(of.max, max) > 0)) {
        max = of.max;
      }
    } else {
      throw new RuntimeException("Internal error. Holodesk BlockFilter's name is: " + other.getClass().getName());
    }
  }

  public void reuse() {
    min = null;
    max = null;
  }
}
