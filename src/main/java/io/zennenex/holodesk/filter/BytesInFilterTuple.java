/*
 * Filters byte-array columns by membership in a list of values kept sorted by Bytes.compareTo, so
 * satisfy can binary search it for a single value. Block statistics are tested only by comparing
 * the smallest and largest list entries with the block's min and max. The list is serialized as a
 * count followed by length-prefixed entries.
 */
package io.zennenex.holodesk.filter;

import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.utils.Bytes;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BytesInFilterTuple extends InFilterTuple<byte[]> {
  public BytesInFilterTuple() {
    inValues = new ArrayList<byte[]>();
  }

  /**
   * Sorts the caller's list in place before copying it, so the passed list is reordered too;
   * binarySearch depends on this order.
   */
  public BytesInFilterTuple(ArrayList<byte[]> values) {
    inValues = new ArrayList<byte[]>();
    Collections.sort(values, new Comparator<byte[]>() {
      @Override
      public int compare(byte[] o1, byte[] o2) {
        return Bytes.compareTo(o1, o2);
      }
    });
    inValues.addAll(values);
  }

  @Override
  public TupleType getType() {
    return TupleType.BytesIn;
  }

  @Override
  public boolean satisfy(ByteArrayColumnResult v) {
    return isEmpty() ? false : binarySearch(v.toArray()) >= 0;
  }

  private int binarySearch(byte[] key) {
    int low = 0;
    int high = inValues.size() - 1;

    while (low <= high) {
      // The unsigned shift halves the sum correctly even if low + high overflows int.
      int mid = (low + high) >>> 1;
      byte[] midVal = inValues.get(mid);

      int cmp = Bytes.compareTo(midVal, key);

      if (cmp < 0) {
        low = mid + 1;
      } else if (cmp > 0) {
        high = mid - 1;
      } else {
        return mid; // key found
      }
    }
    // Negative insertion point: with three entries and a key between the first two, mid 1 is too
    // big so high becomes 0, mid 0 is too small so low becomes 1, and -2 is returned.
    return -(low + 1);  // key not found.
  }

  @Override
  public boolean satisfy(byte[] min, byte[] max) {
    // Overlap test only: true when the smallest entry is not after max and the largest is not
    // before min, so a block can pass even if no entry falls inside it.
    return (!(min == null || max == null) && !isEmpty()) &&
      ((Bytes.compareTo(inValues.get(0), max) <= 0) && (Bytes.compareTo(inValues.get(inValues.size() - 1), min) >= 0));
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(inValues.size());
    for (byte[] inValue : inValues) {
      writeBytes(inValue, out);
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Entries are appended in stream order with no re-sort, so lookups rely on the written list
    // having been sorted.
    int size = in.readInt();
    for (int i = 0; i < size; i++) {
      inValues.add(readBytes(in));
    }
  }

  protected static void writeBytes(byte[] buffer, ObjectOutput out) throws IOException {
    if (buffer == null) {
      out.writeInt(-1);
    } else {
      out.writeInt(buffer.length);
      out.write(buffer);
    }
  }

  protected static byte[] readBytes(ObjectInput in) throws IOException {
    int len = in.readInt();
    if (len == -1) {
      return null;
    }
    byte[] ret = new byte[len];
    in.readFully(ret);
    return ret;
  }
}
