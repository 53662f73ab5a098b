package io.zennenex.holodesk.storage.ds.compression;

import io.zennenex.holodesk.serde.HolodeskType;

import java.nio.ByteBuffer;

/**
 * Encoding of byte array values into a CompressionBuffer and back.
 */
public abstract class ByteArrayCompression {
  public abstract CompressionBuffer encode(byte[] b);

  public abstract CompressionBuffer decode(ByteBuffer b);

  /**
   * Numeric and boolean values are short and fixed-width, so their sorted dictionaries are stored
   * whole. Strings, arrays and values of unknown type (the default) drop the prefix they share
   * with the previous value.
   */
  public static boolean usePrefixEncoding(int dataType) {
    return !(dataType == HolodeskType.BYTE()
        || dataType == HolodeskType.SHORT()
        || dataType == HolodeskType.BOOLEAN()
        || dataType == HolodeskType.INT()
        || dataType == HolodeskType.LONG()
        || dataType == HolodeskType.FLOAT()
        || dataType == HolodeskType.DOUBLE());
  }
}
