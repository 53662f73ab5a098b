// Stand-in for the host Spark's Message and BufferMessage: a message made of byte buffers, with its id, the id it answers (ackId) and an error mark.
package org.apache.spark.network

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

import scala.collection.mutable.ArrayBuffer

abstract class Message(val id: Int) {
  var ackId: Int = 0
  var hasError: Boolean = false
}

class BufferMessage(id_ : Int, val buffers: ArrayBuffer[ByteBuffer]) extends Message(id_) {
  override def toString: String =
    "BufferMessage(id = " + id + ", ackId = " + ackId + ", size = " + buffers.map(_.remaining).sum + ")"
}

object Message {
  private val lastId = new AtomicInteger(0)

  def createBufferMessage(dataBuffers: Seq[ByteBuffer]): BufferMessage =
    new BufferMessage(lastId.incrementAndGet(), ArrayBuffer(dataBuffers: _*))

  // An empty message answering the message with id ackId.
  def createBufferMessage(ackId: Int): BufferMessage = {
    val message = new BufferMessage(lastId.incrementAndGet(), new ArrayBuffer[ByteBuffer])
    message.ackId = ackId
    message
  }
}
