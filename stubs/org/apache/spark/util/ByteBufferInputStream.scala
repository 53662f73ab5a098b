// Stand-in for the host Spark's ByteBufferInputStream: an InputStream over a ByteBuffer's remaining bytes.
package org.apache.spark.util

import java.io.InputStream
import java.nio.ByteBuffer

class ByteBufferInputStream(private var buffer: ByteBuffer) extends InputStream {

  override def read(): Int =
    if (buffer == null || !buffer.hasRemaining) -1 else buffer.get() & 0xFF

  override def read(dest: Array[Byte], offset: Int, length: Int): Int =
    if (buffer == null || !buffer.hasRemaining) -1
    else {
      val n = math.min(length, buffer.remaining)
      buffer.get(dest, offset, n)
      n
    }

  override def skip(bytes: Long): Long =
    if (buffer == null) 0L
    else {
      val n = math.min(bytes, buffer.remaining.toLong).toInt
      buffer.position(buffer.position + n)
      n
    }
}
