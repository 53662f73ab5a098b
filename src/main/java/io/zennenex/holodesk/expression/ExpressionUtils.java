package io.zennenex.holodesk.expression;

import io.zennenex.holodesk.common.ByteArrayColumnResult;
import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.serde.HolodeskSerde;

public class ExpressionUtils {
  /**
   * Decodes a serialized value of the given type; a value whose null flag is set gives null.
   */
  public static Object getObject(ColumnResult cr, int type) {
    return HolodeskSerde.deserialize(cr, type);
  }

  /**
   * Serializes a value of the given type into a new array; null gives a value with the null flag
   * set, not a null ColumnResult.
   */
  public static ColumnResult getColumnResult(Object value, int type) {
    byte[] b = HolodeskSerde.serialize(value, type);
    return new ByteArrayColumnResult(b, 0, b.length);
  }
}
