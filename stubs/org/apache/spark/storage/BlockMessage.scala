// Stand-in for the host Spark's BlockMessage and GotBlock: a typed message about one block, to and from bytes: int type, int name length, the name's chars, then for TYPE_GOT_BLOCK an int data length and the data.
package org.apache.spark.storage

import java.nio.ByteBuffer

import org.apache.spark.network.{BufferMessage, Message}

import scala.collection.mutable.ArrayBuffer

case class GotBlock(id: BlockId, data: ByteBuffer)

class BlockMessage() {
  protected var typ: Int = BlockMessage.TYPE_NON_INITIALIZED
  protected var id: BlockId = null
  protected var data: ByteBuffer = null

  def set(gotBlock: GotBlock) {
    typ = BlockMessage.TYPE_GOT_BLOCK
    id = gotBlock.id
    data = gotBlock.data
  }

  def set(buffer: ByteBuffer) {
    typ = buffer.getInt()
    val idLength = buffer.getInt()
    val idBuilder = new StringBuilder(idLength)
    for (i <- 1 to idLength) {
      idBuilder += buffer.getChar()
    }
    id = BlockId(idBuilder.toString)
    if (typ == BlockMessage.TYPE_GOT_BLOCK) {
      val dataLength = buffer.getInt()
      data = buffer.slice()
      data.limit(dataLength)
      buffer.position(buffer.position() + dataLength)
    }
  }

  // Reads the message from all of the message's buffers; the buffers themselves are not consumed.
  def set(bufferMessage: BufferMessage) {
    val buffer = ByteBuffer.allocate(bufferMessage.buffers.map(_.remaining).sum)
    bufferMessage.buffers.foreach(b => buffer.put(b.duplicate()))
    buffer.flip()
    set(buffer)
  }

  def getType: Int = typ

  def getId: BlockId = id

  def getData: ByteBuffer = data

  def toBufferMessage: BufferMessage = {
    val buffers = new ArrayBuffer[ByteBuffer]
    val header = ByteBuffer.allocate(4 + 4 + id.name.length * 2 + 4)
    header.putInt(typ).putInt(id.name.length)
    id.name.foreach((c: Char) => header.putChar(c))
    if (typ == BlockMessage.TYPE_GOT_BLOCK) {
      header.putInt(data.remaining)
    }
    header.flip()
    buffers += header
    if (typ == BlockMessage.TYPE_GOT_BLOCK) {
      buffers += data.duplicate()
    }
    Message.createBufferMessage(buffers)
  }

  override def toString: String = "BlockMessage [type = " + typ + ", id = " + id + "]"
}

object BlockMessage {
  val TYPE_NON_INITIALIZED: Int = 0
  val TYPE_GOT_BLOCK: Int = 2

  def fromGotBlock(gotBlock: GotBlock): BlockMessage = {
    val newBlockMessage = new BlockMessage()
    newBlockMessage.set(gotBlock)
    newBlockMessage
  }
}
