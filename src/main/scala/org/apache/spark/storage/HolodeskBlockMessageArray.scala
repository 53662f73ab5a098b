/*
 * Packs block messages into one BufferMessage as length-prefixed frames and unpacks them again.
 * toBufferMessage writes a 4-byte size and then the message's buffers for each message. set
 * reverses this, rebuilding HolodeskBlockMessages.
 */
package org.apache.spark.storage

import java.nio.ByteBuffer

import org.apache.spark.network.{BufferMessage, Message}

import scala.collection.mutable.ArrayBuffer

/**
 * Several block messages carried by one BufferMessage: for each message, an int with its size in
 * bytes followed by its bytes. Messages read back are HolodeskBlockMessages.
 */
private[spark] class HolodeskBlockMessageArray(var blockMessages: Seq[BlockMessage])
  extends Seq[BlockMessage] {

  def this(blockMessage: BlockMessage) = this(Seq(blockMessage))

  def this() = this(Seq.empty[BlockMessage])

  def apply(i: Int): BlockMessage = blockMessages(i)

  def iterator: Iterator[BlockMessage] = blockMessages.iterator

  def length: Int = blockMessages.length

  def set(bufferMessage: BufferMessage) {
    // Copies every buffer into one contiguous buffer. duplicate() leaves the source buffers'
    // positions untouched.
    val buffer = ByteBuffer.allocate(bufferMessage.buffers.map(_.remaining).sum)
    bufferMessage.buffers.foreach(b => buffer.put(b.duplicate()))
    buffer.flip()
    val newBlockMessages = new ArrayBuffer[BlockMessage]
    while (buffer.remaining() > 0) {
      val size = buffer.getInt()
      // slice plus limit gives a view of exactly one frame. The position then skips past it, so
      // frames of 10 and 6 bytes occupy 4+10+4+6 = 24 bytes.
      val messageBuffer = buffer.slice()
      messageBuffer.limit(size)
      buffer.position(buffer.position() + size)
      newBlockMessages += HolodeskBlockMessage.fromByteBuffer(messageBuffer)
    }
    // Replaces any messages held before, rather than appending to them.
    blockMessages = newBlockMessages
  }

  def toBufferMessage: BufferMessage = {
    val buffers = new ArrayBuffer[ByteBuffer]
    blockMessages.foreach(blockMessage => {
      val messageBuffers = blockMessage.toBufferMessage.buffers
      // The prefix is the message's total remaining bytes. flip makes those 4 bytes readable.
      val size = ByteBuffer.allocate(4).putInt(messageBuffers.map(_.remaining).sum)
      size.flip()
      buffers += size
      buffers ++= messageBuffers
    })
    Message.createBufferMessage(buffers)
  }
}

private[spark] object HolodeskBlockMessageArray {
  def fromBufferMessage(bufferMessage: BufferMessage): HolodeskBlockMessageArray = {
    val newBlockMessageArray = new HolodeskBlockMessageArray()
    newBlockMessageArray.set(bufferMessage)
    newBlockMessageArray
  }
}
