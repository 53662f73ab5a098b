/*
 * Filters byte-array values against an interval: start and end bound it, an empty array stands for
 * an unbounded side, and flag (0 to 3) picks which ends are inclusive. Single values are checked
 * with satisfy on raw arrays or column slices, and block statistics with satisfy(min, max), which
 * asks whether the interval can overlap the block. A point filter is marked by start and end being
 * the same array reference, which isEqual, toString and writeExternal all rely on. and() narrows
 * this tuple in place to its intersection with another.
 */
package io.zennenex.holodesk.filter;

import io.zennenex.holodesk.HolodeskException;
import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.utils.Bytes;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.hadoop.io.BytesWritable;

public class BytesTuple extends MinMaxFilterTuple<byte[]> {

  /**
   * Zero-length array; isMin and isMax treat an empty start or end as an unbounded side.
   */
  public static final byte[] Empty = new byte[0];

  @Override
  public TupleType getType() {
    return TupleType.BytesMinMax;
  }

  @Override
  public boolean isMin() {
    return start.length == 0;
  }

  @Override
  public boolean isMax() {
    return end.length == 0;
  }

  @Override
  public boolean isEqual() {
    // Points are recognized by reference identity, not content, so two distinct arrays with equal
    // bytes do not count; the constructors and readExternal share one reference to mark a point.
    return (start.length != 0) && start == end;
  }

  public BytesTuple() {
    this.end = null;
    this.start = null;
  }

  /**
   * Point tuple with the inclusive flag; an empty v1 makes isEqual false and both sides unbounded,
   * so every value passes.
   */
  public BytesTuple(byte[] v1) {
    this.end = v1;
    this.start = v1;
    flag = 0;
  }

  public BytesTuple(byte[] v1, boolean leftClosed, byte[] v2, boolean rightClosed) throws HolodeskException {
    int compareRes = Bytes.compareTo(v1, v2);
    // An empty side means unbounded, so no ordering is checked against it; v1 and v2 must be
    // non-null because their lengths are read.
    if (v1.length == 0 || v2.length == 0 || compareRes < 0) {
      this.start = v1;
      this.end = v2;
    } else if (compareRes == 0) {
      this.end = v1;
      // Sharing v1 for both ends is what makes isEqual true for this tuple.
      this.start = v1; // use reference we can speed up comparing
    } else {
      throw new HolodeskException(String.format("The start %s is greater than the end %s", new String(v1), new String(v2)));
    }
    setInitFlag(leftClosed, rightClosed);
  }

  @Override
  public String toString() {
    if (this.start.length == 0 && this.end.length == 0) {
      return "(-INF, INF)";
    } else if (isEqual()) {
      // Hadoop's BytesWritable prints the bytes as hex.
      return "(" + (new BytesWritable(start)).toString() + ")";
    }
    String min = (this.start.length == 0) ? "-INF" : (new BytesWritable(this.start)).toString();
    String max = (this.end.length == 0) ? "INF" : (new BytesWritable(this.end)).toString();
    return "(" + min + ", " + max + ")";
  }

  @Override
  public void and(FilterTuple o) {
    // Intersects in place: keeps the later start and the earlier end, copying the open or closed
    // state of whichever bound wins; an unbounded side takes the other's bound, and on a tie this
    // tuple keeps its own bound and state. Afterwards start and end may be separate arrays, so the
    // result no longer counts as a point even if their bytes match.
    BytesTuple other = (BytesTuple) o;
    if (this.start.length == 0) {
      this.start = other.start;
      this.setLeftOpenOrClose(other.isLeftClosed());
    } else if (other.start.length != 0 && Bytes.compareTo(this.start, other.start) < 0) {
      this.start = other.start;
      this.setLeftOpenOrClose(other.isLeftClosed());
    }

    if (this.end.length == 0) {
      this.end = other.end;
      this.setRightOpenOrClose(other.isRightClosed());
    } else if (other.end.length != 0 && Bytes.compareTo(this.end, other.end) > 0) {
      this.end = other.end;
      this.setRightOpenOrClose(other.isRightClosed());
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

  public boolean satisfy(byte[] v) {
    // With no bounds set, as after the no-arg constructor, nothing matches.
    if (start == null || end == null) {
      return false;
    }

    if (isEqual()) {
      return Bytes.compareTo(v, start) == 0;
    }

    boolean result = false;
    // Flag 0 keeps both ends inclusive, 1 excludes start, 2 excludes end, 3 excludes both; an
    // unbounded side always passes.
    switch (flag) {
      case 0:
        result = (isMax() || Bytes.compareTo(v, this.end) <= 0) && (isMin() || Bytes.compareTo(v, this.start) >= 0);
        break;
      case 1:
        result = (isMax() || Bytes.compareTo(v, this.end) <= 0) && (isMin() || Bytes.compareTo(v, this.start) > 0);
        break;
      case 2:
        result = (isMax() || Bytes.compareTo(v, this.end) < 0) && (isMin() || Bytes.compareTo(v, this.start) >= 0);
        break;
      case 3:
        result = (isMax() || Bytes.compareTo(v, this.end) < 0) && (isMin() || Bytes.compareTo(v, this.start) > 0);
        break;
    }

    return result;
  }

  private int compareBytes(ByteArrayColumnResult value, byte[] bytes) {
    // Compares the length bytes of value's backing array from its start offset directly with the
    // given array.
    return Bytes.compareTo(value.array(), value.start(), value.length(), bytes, 0, bytes.length);
  }

  @Override
  public boolean satisfy(ByteArrayColumnResult v) {
    // Applies the same rules as satisfy(byte[]), but against the column slice.
    if (start == null || end == null) {
      return false;
    }

    if (isEqual()) {
      return compareBytes(v, this.start) == 0;
    }

    boolean result = false;
    switch (flag) {
      case 0:
        result = (isMax() || compareBytes(v, this.end) <= 0) && (isMin() || compareBytes(v, this.start) >= 0);
        break;
      case 1:
        result = (isMax() || compareBytes(v, this.end) <= 0) && (isMin() || compareBytes(v, this.start) > 0);
        break;
      case 2:
        result = (isMax() || compareBytes(v, this.end) < 0) && (isMin() || compareBytes(v, this.start) >= 0);
        break;
      case 3:
        result = (isMax() || compareBytes(v, this.end) < 0) && (isMin() || compareBytes(v, this.start) > 0);
        break;
    }
    return result;
  }

  @Override
  public boolean satisfy(byte[] min, byte[] max) {
    if (start == null || end == null) {
      return false;
    }

    // Point tuple: matches when min <= point <= max. An empty min already sorts first.
    if (isEqual()) {
      return Bytes.compareTo(min, this.getStart()) <= 0 && (max.length == 0 || Bytes.compareTo(this.getStart(), max) <= 0);
    }
    boolean result = false;
    // Rejects only when the block's min is past end or its max is before start, with strict or
    // non-strict comparison taken from flag; an empty min or max counts as unbounded. With an
    // exclusive end (flag 2 or 3), a block whose min equals end is rejected.
    switch (flag) {
      case 0:
        result = (isMax() || min.length == 0 || Bytes.compareTo(min, this.end) <= 0)
          && (isMin() || max.length == 0 || Bytes.compareTo(max, this.start) >= 0);
        break;
      case 1:
        result = (isMax() || min.length == 0 || Bytes.compareTo(min, this.end) <= 0)
          && (isMin() || max.length == 0 || Bytes.compareTo(max, this.start) > 0);
        break;
      case 2:
        result = (isMax() || min.length == 0 || Bytes.compareTo(min, this.end) < 0)
          && (isMin() || max.length == 0 || Bytes.compareTo(max, this.start) >= 0);
        break;
      case 3:
        result = (isMax() || min.length == 0 || Bytes.compareTo(min, this.end) < 0)
          && (isMin() || max.length == 0 || Bytes.compareTo(max, this.start) > 0);
    }
    return result;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Tag 1 writes a single array when start and end are the same reference, so readExternal
    // restores the shared reference; tag 2 writes both.
    if (this.start == this.end) {
      out.write(1);
      writeBytes(this.start, out);
      out.writeByte(flag);
    } else {
      out.write(2);
      writeBytes(this.start, out);
      writeBytes(this.end, out);
      out.writeByte(flag);
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The tag is one byte read with read(); any tag but 1 or 2 throws.
    int typ = in.read();
    if (typ == 1) {
      this.start = this.end = readBytes(in);
      flag = (byte) in.read();
    } else if (typ == 2) {
      this.start = readBytes(in);
      this.end = readBytes(in);
      flag = (byte) in.read();
    } else {
      throw new IOException("Unknown class.");
    }
  }
}
