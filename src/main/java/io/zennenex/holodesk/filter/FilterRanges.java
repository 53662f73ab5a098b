/*
 * Holds a list of filter tuples and folds new range tuples into it. andMinMaxFilter intersects a
 * tuple into every min/max tuple already held, andRange merges a one-sided bound into a tuple
 * bounded only on the opposite side, and addRange appends. Serialization writes each tuple's
 * TupleType before its fields, so readExternal can build the right subclass.
 */
package io.zennenex.holodesk.filter;

import io.zennenex.holodesk.HolodeskException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class FilterRanges implements Externalizable {
  ArrayList<FilterTuple> ranges;

  public FilterRanges() {
    ranges = new ArrayList<FilterTuple>();
  }

  public FilterRanges(FilterTuple... ranges) {
    this.ranges = new ArrayList<FilterTuple>();
    for (FilterTuple other : ranges) {
      this.ranges.add(other);
    }
  }

  /**
   * Keeps the given list itself, so later changes show up in the caller's list.
   */
  public FilterRanges(ArrayList<FilterTuple> ranges) {
    this.ranges = ranges;
  }

  public ArrayList<FilterTuple> getRanges() {
    return ranges;
  }

  public void andMinMaxFilter(MinMaxFilterTuple other) throws HolodeskException {
    // An empty list stores other itself, so later intersections modify the passed object.
    if (ranges.size() != 0) {
      for (FilterTuple fbt : ranges) {
        // Tuples that are not MinMaxFilterTuple are left unchanged.
        if (fbt instanceof MinMaxFilterTuple) {
          MinMaxFilterTuple mmft = (MinMaxFilterTuple) fbt;
          mmft.and(other);
        }
      }
    } else {
      ranges.add(other);
    }
  }

  public void andRange(MinMaxFilterTuple other) {
    // Points and two-sided ranges are appended as separate entries.
    if (other.isEqual() || !(other.isMin() || other.isMax())) {
      ranges.add(other);
    } else {
      int pos = -1;
      // A lower-bound-only tuple fills the start of the first tuple bounded only above: (-INF, 10)
      // merged with [3, INF) becomes [3, 10). Only the first match is merged.
      if (!other.isMin() && other.isMax()) {
        for (int i = 0; i < ranges.size(); ++i) {
          FilterTuple ft = ranges.get(i);
          if (ft instanceof MinMaxFilterTuple) {
            MinMaxFilterTuple mmft = (MinMaxFilterTuple) ft;
            if (mmft.isMin() && !mmft.isMax()) {
              pos = i;
              mmft.start = other.start;
              mmft.setLeftOpenOrClose(other.isLeftClosed());
              break;
            }
          }
        }
      } else if (other.isMin() && !other.isMax()) {
        // Mirror case: an upper-bound-only tuple fills the end of the first tuple bounded only
        // below.
        for (int i = 0; i < ranges.size(); ++i) {
          FilterTuple ft = ranges.get(i);
          if (ft instanceof MinMaxFilterTuple) {
            MinMaxFilterTuple mmft = (MinMaxFilterTuple) ft;
            if (!mmft.isMin() && mmft.isMax()) {
              pos = i;
              mmft.end = other.end;
              mmft.setRightOpenOrClose(other.isRightClosed());
              break;
            }
          }
        }
      }

      // With no opposite one-sided tuple to merge into, the tuple is added as its own entry.
      if (pos == -1) {
        ranges.add(other);
      }
    }
  }

  public void addRange(FilterTuple other) {
    ranges.add(other);
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(ranges.size());
    for (FilterTuple bt : ranges) {
      // The type goes first, so readExternal knows which class to build before reading its fields.
      out.writeObject(bt.getType());
      bt.writeExternal(out);
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int size = in.readInt();
    for (int i = 0; i < size; ++i) {
      // Each type gets a fresh instance that reads its own fields; entries are appended to the
      // existing list, and types not listed throw RuntimeException.
      TupleType type = (TupleType) in.readObject();
      switch (type) {
        case BytesMinMax:
          BytesTuple bt = new BytesTuple();
          bt.readExternal(in);
          ranges.add(bt);
          break;
        case LikeBytes:
          LikeBytesTuple lgt = new LikeBytesTuple();
          lgt.readExternal(in);
          ranges.add(lgt);
          break;
        case Null:
          NullTuple nt = new NullTuple();
          nt.readExternal(in);
          ranges.add(nt);
          break;
        case DecimalMinMax:
          DecimalTuple dt = new DecimalTuple();
          dt.readExternal(in);
          ranges.add(dt);
          break;
        case BytesIn:
          BytesInFilterTuple bft = new BytesInFilterTuple();
          bft.readExternal(in);
          ranges.add(bft);
          break;
        case DecimalIn:
          DecimalInFilterTuple dft = new DecimalInFilterTuple();
          dft.readExternal(in);
          ranges.add(dft);
          break;
        default:
          throw new RuntimeException(String.format(String.valueOf(type)));
      }
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for (int i = 0; i < ranges.size(); ++i) {
      FilterTuple bt = ranges.get(i);
      if (i > 0) {
        sb.append(", ");
      }
      sb.append(bt.toString());
    }
    sb.append("]");
    return sb.toString();
  }
}
