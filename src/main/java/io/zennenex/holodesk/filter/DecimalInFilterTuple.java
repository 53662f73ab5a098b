/*
 * Filters decimal columns by membership in a list of BigDecimal values sorted by compareTo: each
 * non-null column value is decoded and binary searched in the list. Block statistics never exclude
 * a block.
 */
package io.zennenex.holodesk.filter;

import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.serde.HolodeskSerde;
import io.zennenex.holodesk.utils.DecimalUtil;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DecimalInFilterTuple extends InFilterTuple<BigDecimal> {
  public DecimalInFilterTuple() {
    inValues = new ArrayList<BigDecimal>();
  }

  public DecimalInFilterTuple(ArrayList<BigDecimal> values) {
    inValues = new ArrayList<BigDecimal>();
    // Sorts the caller's list in place; Collections.binarySearch in satisfy needs this ascending
    // order.
    Collections.sort(values, new Comparator<BigDecimal>() {
      @Override
      public int compare(BigDecimal o1, BigDecimal o2) {
        return o1.compareTo(o2);
      }
    });
    inValues.addAll(values);
  }

  @Override
  public TupleType getType() {
    return TupleType.DecimalIn;
  }

  @Override
  public boolean satisfy(ByteArrayColumnResult v) {
    if (isEmpty()) {
      return false;
    }

    if (HolodeskSerde.isNull(v)) {
      return false;
    }

    // Decoded from offset 1 of the value's bytes; since BigDecimal.compareTo ignores scale, 1.0
    // matches a list entry of 1.00.
    BigDecimal value = DecimalUtil.getBigDecimal(v.toArray(), 1);
    return Collections.binarySearch(inValues, value) >= 0;
  }

  @Override
  public boolean satisfy(byte[] min, byte[] max) {
    // Always true: every block is kept, and matching is left to the per-value check.
    return true;
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(inValues.size());
    for (BigDecimal bd : inValues) {
      out.writeObject(bd);
    }
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    int size = in.readInt();
    for (int i = 0; i < size; ++i) {
      inValues.add((BigDecimal) in.readObject());
    }
  }
}
