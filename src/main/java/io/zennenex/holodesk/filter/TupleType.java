/*
 * Kinds of filter tuple, each returned by a tuple's getType.
 */
package io.zennenex.holodesk.filter;

public enum TupleType {
    BytesMinMax,
    DecimalMinMax, BytesIn,
    DecimalIn,
    Null,
    LikeBytes;
}
