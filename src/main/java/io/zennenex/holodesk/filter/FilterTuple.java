/*
 * Base for column filters: each tuple tests one value, tests block min/max statistics, and
 * serializes itself.
 */
package io.zennenex.holodesk.filter;

import io.zennenex.holodesk.common.ByteArrayColumnResult;

import java.io.Externalizable;

public abstract class FilterTuple implements Externalizable {
  public abstract TupleType getType();

  public abstract boolean satisfy(ByteArrayColumnResult v);

  public abstract boolean satisfy(byte[] min, byte[] max);
}
