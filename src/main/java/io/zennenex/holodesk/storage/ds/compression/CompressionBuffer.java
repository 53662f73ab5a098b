/*
 * Growable byte array with a write cursor `size`. Indexed add methods write at any position and
 * grow the array as needed. The cursor forms append at `size` and then advance it, and `clear`
 * only resets the cursor without touching the bytes.
 */
package io.zennenex.holodesk.storage.ds.compression;

public class CompressionBuffer {
  public byte[] array = new byte[1024];
  public int length;
  public int size = 0;

  public void clear() {
    size = 0;
  }

  /**
   * Growth doubles the requested index rather than the current length, so ensure(1030) on a
   * 1024-byte array gives 2060 bytes.
   */
  private void grow(int idx) {
      int capacity = idx * 2;
      byte[] newArray = new byte[capacity];
      System.arraycopy(array, 0, newArray, 0, array.length);
      array = newArray;
  }

  public final byte getByte(int idx) {
    if (idx < array.length) {
      return array[idx];
    }
    grow(idx);
    return array[idx];
  }

  public final void ensure(int idx) {
    if (idx >= array.length) {
      grow(idx);
    }
  }

  public final void addShort(int idx, short b) {
    ensure(idx + 2);
    array[idx] = (byte) (b >> 8);
    array[idx + 1] = (byte) b;
  }

  public final void addShort(short b) {
    addShort(size, b);
    size += 2;
  }

  /**
   * Masking each byte keeps the result in 0..65535, so the bytes written by addShort((short) -1)
   * read back as 65535, not -1.
   */
  public final int getUnsignedShort(int idx) {
    return ((array[idx] & 0xFF) << 8) | (array[idx + 1] & 0xFF);
  }

  public final void addByte(int idx, byte b) {
    ensure(idx + 1);
    array[idx] = b;
  }

  public final void addByte(byte b) {
    addByte(size, b);
    size += 1;
  }
}
