/*
 * Exposes a byte range inside a larger array so callers can read a column value without copying.
 * ByteArrayColumnResult holds the array, the start offset and the length, and its companion can
 * point an existing instance at a new range.
 */
package io.zennenex.holodesk.common

// scalastyle:off

abstract class ColumnResult {
  def apply(i: Int): Byte

  def toArray: Array[Byte]

  def getLength(): Int

  def getRef(): Array[Byte]

  def getStart(): Int

}

class ByteArrayColumnResult(var array: Array[Byte], var start: Int, var length: Int)
  extends ColumnResult {
  /**
   * Index i is relative to start, so apply(0) returns array(start).
   */
  override def apply(i: Int): Byte = array(start + i)

  override def toArray: Array[Byte] = {
    // Returns the backing array itself when the view covers all of it. Otherwise it copies, so
    // start 2 with length 3 gives a new 3-byte array.
    if (start == 0 && length == array.length) {
      array
    } else {
      val b = new Array[Byte](length)
      Array.copy(array, start, b, 0, length)
      b
    }
  }

  override def getLength(): Int = length

  override def getRef(): Array[Byte] = array

  override def getStart(): Int = start
}

object ByteArrayColumnResult {
  def apply(array: Array[Byte], start: Int, length: Int): ByteArrayColumnResult = {
    new ByteArrayColumnResult(array, start, length)
  }

  def apply(array: Array[Byte]) = new ByteArrayColumnResult(array, 0, array.length)

  /**
   * Changes cr in place and returns it, so every holder of cr sees the new range.
   */
  def reuse(cr: ByteArrayColumnResult, array: Array[Byte], start: Int, length: Int):
  ByteArrayColumnResult = {
    cr.array = array
    cr.start = start
    cr.length = length
    cr
  }
}
