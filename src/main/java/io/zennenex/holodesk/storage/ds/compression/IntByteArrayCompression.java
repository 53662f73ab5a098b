/*
 * ByteArrayCompression subclass whose encode and decode both return null.
 */
package io.zennenex.holodesk.storage.ds.compression;

import java.nio.ByteBuffer;

class IntByteArrayCompression extends ByteArrayCompression {
  public CompressionBuffer encode(byte[] b) {
    return null;
  }

  public CompressionBuffer decode(ByteBuffer b) {
    return null;
  }
}
