/*
 * Filters decimal values against an interval: start and end bound it, a null leaves that side
 * open, flag picks the inclusive ends, and a shared start/end reference marks a point. Column
 * values and block min/max bytes are null-checked with HolodeskSerde and decoded with DecimalUtil
 * before comparing. A tuple open on both sides acts as a not-null test. and() narrows the interval
 * in place, and writeExternal and readExternal use a tag byte naming which bounds are present.
 */
package io.zennenex.holodesk.filter;

import io.zennenex.holodesk.HolodeskException;
import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.serde.HolodeskSerde;
import io.zennenex.holodesk.utils.DecimalUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;

public class DecimalTuple extends MinMaxFilterTuple<BigDecimal> {
  public DecimalTuple() {
    this.end = null;
    this.start = null;
    flag = 0;
  }

  public DecimalTuple(BigDecimal equal) {
    this.end = equal;
    this.start = equal;
    flag = 0;
  }

  public DecimalTuple(BigDecimal v1, boolean leftClosed, BigDecimal v2, boolean rightClosed) throws HolodeskException {
    // Equal bounds share v1 so isEqual holds, start after end throws, and a null side stays null,
    // leaving it open.
    if (v1 != null && v2 != null) {
      int compareRes = v1.compareTo(v2);
      if (compareRes == 0) {
        this.end = v1;
        this.start = v1;
      } else if (compareRes < 0) {
        this.start = v1;
        this.end = v2;
      } else {
        throw new HolodeskException(String.format(v1.toString(), v2.toString()));
      }
    } else if (v1 != null) {
      this.start = v1;
      this.end = null;
    } else if (v2 != null) {
      this.start = null;
      this.end = v2;
    } else {
      this.end = null;
      this.start = null;
    }
    setInitFlag(leftClosed, rightClosed);
  }

  @Override
  public boolean isEqual() {
    return start != null && start == end;
  }

  @Override
  public TupleType getType() {
    return TupleType.DecimalMinMax;
  }

  @Override
  public boolean satisfy(ByteArrayColumnResult v) {
    // With both sides open the tuple passes exactly the non-null values.
    boolean isNotNullFilter = isMin() && isMax();
    boolean valueIsNull = HolodeskSerde.isNull(v);

    if (isNotNullFilter) {
      return !valueIsNull;
    }

    BigDecimal value = null;
    if (!valueIsNull) {
      value = DecimalUtil.getBigDecimal(v.toArray(), 1);
    }

    // A null value never matches a bounded tuple.
    if (value == null) {
      return false;
    }

    if (isEqual()) {
      return start.compareTo(value) == 0;
    }

    boolean result = false;
    // Flag 0 keeps both ends inclusive, 1 excludes start, 2 excludes end, 3 excludes both;
    // comparisons are written from the bound's side, so end.compareTo(value) >= 0 means value <=
    // end.
    switch (flag) {
      case 0:
        result = (isMax() || end.compareTo(value) >= 0) && (isMin() || start.compareTo(value) <= 0);
        break;
      case 1:
        result = (isMax() || end.compareTo(value) >= 0) && (isMin() || start.compareTo(value) < 0);
        break;
      case 2:
        result = (isMax() || end.compareTo(value) > 0) && (isMin() || start.compareTo(value) <= 0);
        break;
      case 3:
        result = (isMax() || end.compareTo(value) > 0) && (isMin() || start.compareTo(value) < 0);
        break;
    }
    return result;
  }

  @Override
  public boolean satisfy(byte[] min, byte[] max) {

    if (isMin() && isMax()) {
      // With no bounds, a block is kept when its min is not a serialized null.
      return !HolodeskSerde.isNull(min, 0);
    }

    if (min == null || max == null) {
      return false;
    }

    BigDecimal minBd = null;
    BigDecimal maxBd = null;
    // A null min or max leaves minBd or maxBd null, which the checks below treat as unbounded.
    if (!HolodeskSerde.isNull(min, 0)) {
      minBd = DecimalUtil.getBigDecimal(min, 1);
    }

    if (!HolodeskSerde.isNull(max, 0)) {
      maxBd = DecimalUtil.getBigDecimal(max, 1);
    }

    if (isEqual()) {
      // Point 5 is kept for block [3, 7] since 3 <= 5 and 7 >= 5, and dropped for block [6, 9]
      // since 6 > 5.
      return (minBd == null || minBd.compareTo(start) <= 0) && (maxBd == null || maxBd.compareTo(end) >= 0);
    }

    boolean result = true;
    // Rejects only when the block's min is past end or its max is before start, using strict or
    // non-strict comparison as flag says.
    switch (flag) {
      case 0:
        result = (isMax() || minBd == null || minBd.compareTo(end) <= 0)
          && (isMin() || maxBd == null || maxBd.compareTo(start) >= 0);
        break;
      case 1:
        result = (isMax() || minBd == null || minBd.compareTo(end) <= 0)
          && (isMin() || maxBd == null || maxBd.compareTo(start) > 0);
        break;
      case 2:
        result = (isMax() || minBd == null || minBd.compareTo(end) < 0)
          && (isMin() || maxBd == null || maxBd.compareTo(start) >= 0);
        break;
      case 3:
        result = (isMax() || minBd == null || minBd.compareTo(end) < 0)
          && (isMin() || maxBd == null || maxBd.compareTo(start) > 0);
        break;
    }
    return result;
  }


  @Override
  public void and(FilterTuple otherTuple) {
    // A NullTuple leaves this range unchanged.
    if (otherTuple instanceof NullTuple) {
      return;
    }

    DecimalTuple other = (DecimalTuple) otherTuple;
    // Keeps the later start and the earlier end, taking the closed state from the winning bound;
    // an open side takes the other's bound even when that is null.
    if (isMin()) {
      this.start = other.start;
      this.setLeftOpenOrClose(other.isLeftClosed());
    } else if (other.start != null && this.start.compareTo(other.start) < 0) {
      this.start = other.start;
      this.setLeftOpenOrClose(other.isLeftClosed());
    }

    if (isMax()) {
      this.end = other.end;
      this.setRightOpenOrClose(other.isRightClosed());
    } else if (other.end != null && this.end.compareTo(other.end) > 0) {
      this.end = other.end;
      this.setRightOpenOrClose(other.isRightClosed());
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Tags: 0 no bounds, 1 end only, 2 start only, 3 point, 4 both; the flag byte follows in every
    // case.
    if (isMin() && isMax()) {
      out.writeByte(0);
    } else if (isMin()) {
      out.writeByte(1);
      out.writeObject(this.end);
    } else if (isMax()) {
      out.writeByte(2);
      out.writeObject(this.start);
    } else if (isEqual()) {
      out.writeByte(3);
      out.writeObject(this.start);
    } else {
      out.writeByte(4);
      out.writeObject(this.start);
      out.writeObject(this.end);
    }

    out.writeByte(flag);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int type = in.readByte();
    switch (type) {
      case 0:
        this.end = this.start = null;
        break;
      case 1:
        this.start = null;
        this.end = (BigDecimal) in.readObject();
        break;
      case 2:
        this.end = null;
        this.start = (BigDecimal) in.readObject();
        break;
      case 3:
        // One shared object restores isEqual for a point.
        this.start = this.end = (BigDecimal) in.readObject();
        break;
      case 4:
        this.start = (BigDecimal) in.readObject();
        this.end = (BigDecimal) in.readObject();
        break;
      default:
        throw new IOException("Unknow Type in the DecimalTuple");
    }
    flag = in.readByte();
  }

  @Override
  public String toString() {
    if (isMin() && isMax()) {
      return "(-INF, INF)";
    } else if (isEqual()) {
      return "(" + start.toString() + ")";
    }

    String min = isMin() ? "-INF" : start.toString();
    String max = isMax() ? "INF" : end.toString();

    return "(" + min + ", " + max + ")";
  }
}
