/*
 * Encodes and decodes block network messages that extend BlockMessage with three extra kinds: a
 * column-selective block request, an existence query and its reply. A message is filled either
 * from one of the request case classes through a set overload or from a received ByteBuffer, then
 * read through the getters. toBufferMessage turns it back into a list of ByteBuffers. The wire
 * layout is the parent's type and id header followed by kind-specific fields, so the writer in
 * toBufferMessage and the reader in set(buffer) must keep the same field order.
 */
package org.apache.spark.storage

import java.nio.ByteBuffer

import scala.collection.mutable.ArrayBuffer

import org.apache.spark.network._
import java.util.UUID
import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream
import it.unimi.dsi.fastutil.io.FastByteArrayInputStream
import java.io.ObjectOutputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.io.InvalidClassException

private[spark] class HolodeskBlockMessage() extends BlockMessage {
  import HolodeskBlockMessage._

  /**
   * Column mask where true marks a wanted column; null is sent as COLUMNS_NULL_FLAG so the reader
   * can tell it apart from an empty array.
   */
  private var columns: Array[Boolean] = null
  private var isExisted: Boolean = false
  /**
   * start and length default to -1 like the request case class, and are only filled for the column
   * request type.
   */
  private var start: Int = -1
  private var length: Int = -1
  private var uuid: UUID = null

  /**
   * Calls the parent first so that typ is set before branching, then reads fields in exactly the
   * order toBufferMessage writes them; types with no extra fields read nothing more.
   */
  override def set(buffer: ByteBuffer) {
    super.set(buffer)

    if (typ == HolodeskBlockMessage.TYPE_GET_HOLODESK_BLOCK_WITH_COLUMNS) {
      val columnsLength = buffer.getInt()
      // A count of -1 leaves columns null; for example, count 3 followed by bytes 1,0,1 gives
      // [true,false,true].
      if (columnsLength != HolodeskBlockMessage.COLUMNS_NULL_FLAG) {
        columns = new Array[Boolean](columnsLength)
        for (idx <- 0 until columnsLength) {
          // Only byte value 1 counts as true; any other byte reads as false.
          val isNeeded = buffer.get() == 1
          columns(idx) = isNeeded
        }
      }

      start = buffer.getInt()
      length = buffer.getInt()

      uuid = deserializeUUID(buffer)
    } else if (typ == TYPE_GOT_IS_HOLODESK_BLOCK_EXISTED) {
      isExisted = buffer.get() == 1
    }
  }

  def set(getHolodeskBlockWithColumns: GetHolodeskBlockWithColumns) {
    typ = HolodeskBlockMessage.TYPE_GET_HOLODESK_BLOCK_WITH_COLUMNS
    id = getHolodeskBlockWithColumns.id
    columns = getHolodeskBlockWithColumns.columns
    start = getHolodeskBlockWithColumns.start
    length = getHolodeskBlockWithColumns.length
    uuid = getHolodeskBlockWithColumns.uuid
  }

  /**
   * The existence query carries only a type and an id, with no extra fields.
   */
  def set(getIsHolodeskBlockExisted: GetIsHolodeskBlockExisted) {
    typ = HolodeskBlockMessage.TYPE_GET_IS_HOLODESK_BLOCK_EXISTED
    id = getIsHolodeskBlockExisted.id
  }

  def set(gotIsHolodeskBlockExisted: GotIsHolodeskBlockExisted) {
    typ = HolodeskBlockMessage.TYPE_GOT_IS_HOLODESK_BLOCK_EXISTED
    id = gotIsHolodeskBlockExisted.id
    isExisted = gotIsHolodeskBlockExisted.isExisted
  }

  def getColumns: Array[Boolean] = {
    columns
  }

  def getIsExisted: Boolean = {
    isExisted
  }

  def getStart: Int = {
    start
  }

  def getLength: Int = {
    length
  }

  def getUUID: UUID = {
    uuid
  }

  override def toBufferMessage: BufferMessage = {
    if (typ == HolodeskBlockMessage.TYPE_GET_HOLODESK_BLOCK_WITH_COLUMNS) {
      // The header holds two ints plus two bytes per name char; an id name "rdd_0_1" gives 4 + 4 +
      // 14 = 22 bytes.
      var buffer = ByteBuffer.allocate(4 + 4 + id.name.length * 2)
      val buffers = getTypIdBufferMessage(buffer)

      // Writes the count, then one byte per column; a null mask writes only the -1 flag, so the
      // reader reads no column bytes.
      if (columns != null) {
        buffer = ByteBuffer.allocate(4).putInt(columns.length)
        buffer.flip()
        buffers += buffer
        for (idx <- 0 until columns.length) {
          val b: Byte = if (columns(idx)) 1 else 0
          buffer = ByteBuffer.allocate(1).put(b)
          buffer.flip()
          buffers += buffer
        }
      } else {
        buffer = ByteBuffer.allocate(4).putInt(COLUMNS_NULL_FLAG)
        buffer.flip()
        buffers += buffer
      }

      buffer = ByteBuffer.allocate(4).putInt(start)
      buffer.flip()
      buffers += buffer
      buffer = ByteBuffer.allocate(4).putInt(length)
      buffer.flip()
      buffers += buffer

      val uuidBuffer = serializeUUID(uuid)
      buffers += uuidBuffer

      Message.createBufferMessage(buffers)
    } else if (typ == HolodeskBlockMessage.TYPE_GOT_IS_HOLODESK_BLOCK_EXISTED) {
      var buffer = ByteBuffer.allocate(4 + 4 + id.name.length * 2)
      val buffers = getTypIdBufferMessage(buffer)

      val b: Byte = if (isExisted) 1 else 0
      buffer = ByteBuffer.allocate(1).put(b)
      buffer.flip()
      buffers += buffer

      Message.createBufferMessage(buffers)
    } else {
      // Any other type, including the existence query, is encoded by the parent.
      super.toBufferMessage
    }
  }

  /**
   * Writes the UUID with Java serialization behind a 4-byte length so the reader knows how many
   * bytes to take; a null UUID serializes as a null reference.
   */
  private def serializeUUID(uuid: UUID): ByteBuffer = {
    val fbas = new FastByteArrayOutputStream()
    val oos = new ObjectOutputStream(fbas)
    oos.writeObject(uuid)

    val buffer = ByteBuffer.allocate(4 + fbas.array.length)
    buffer.putInt(fbas.array.length)
    buffer.put(fbas.array)
    buffer.flip()

    buffer
  }

  /**
   * Reads the length prefix, copies exactly that many bytes and deserializes them, which leaves
   * buffer positioned past the UUID field.
   */
  private def deserializeUUID(buffer: ByteBuffer): UUID = {
    val length = buffer.getInt()
    val uuidBuffer = new Array[Byte](length)
    buffer.get(uuidBuffer, 0, length)

    val fbas = new FastByteArrayInputStream(uuidBuffer)
    val ois = new ObjectInputStream(fbas) {
      // Only java.util.UUID may be resolved; any other class named in the stream, or any proxy,
      // throws InvalidClassException before an object is built.
      override protected def resolveClass(desc: ObjectStreamClass): Class[_] = {
        if (desc.getName != classOf[UUID].getName) {
          throw new InvalidClassException(desc.getName, "Unexpected class in UUID data")
        }
        super.resolveClass(desc)
      }

      override protected def resolveProxyClass(interfaces: Array[String]): Class[_] = {
        throw new InvalidClassException("Unexpected proxy class in UUID data")
      }
    }

    // A serialized null comes back as null, so an unset UUID survives the round trip.
    ois.readObject().asInstanceOf[UUID]
  }

  // Writes the message type and block id name into the given buffer and
  // returns a new buffer list holding it.
  private def getTypIdBufferMessage(buffer: ByteBuffer): ArrayBuffer[ByteBuffer] = {
    // The caller must allocate buffer as 8 + 2 × name length bytes; flip makes it readable from
    // position zero.
    val buffers = new ArrayBuffer[ByteBuffer]
    buffer.putInt(typ).putInt(id.name.length)
    id.name.foreach((c: Char) => buffer.putChar(c))
    buffer.flip()
    buffers += buffer
    buffers
  }
}

private[spark] object HolodeskBlockMessage {
  /**
   * Type codes are written as the message's leading int and compared in both set and
   * toBufferMessage.
   */
  val TYPE_GET_HOLODESK_BLOCK_WITH_COLUMNS = 5
  val TYPE_GET_IS_HOLODESK_BLOCK_EXISTED = 6
  val TYPE_GOT_IS_HOLODESK_BLOCK_EXISTED = 7

  // Sent in place of the columns length when no columns are given
  val COLUMNS_NULL_FLAG = -1

  /**
   * Each factory builds a fresh message and fills it through the matching set overload;
   * fromBufferMessage goes through the inherited BufferMessage overload.
   */
  def fromByteBuffer(buffer: ByteBuffer): BlockMessage = {
    val newBlockMessage = new HolodeskBlockMessage()
    newBlockMessage.set(buffer)
    newBlockMessage
  }

  def fromBufferMessage(bufferMessage: BufferMessage): BlockMessage = {
    val newBlockMessage = new HolodeskBlockMessage()
    newBlockMessage.set(bufferMessage)
    newBlockMessage
  }

  def fromGetHolodeskBlockWithColumns(getHolodeskBlockWithColumns: GetHolodeskBlockWithColumns):
      BlockMessage = {
    val newBlockMessage = new HolodeskBlockMessage()
    newBlockMessage.set(getHolodeskBlockWithColumns)
    newBlockMessage
  }

  def fromGetIsHolodeskBlockExisted(getIsHolodeskBlockExisted: GetIsHolodeskBlockExisted):
      BlockMessage = {

    val newBlockMessage = new HolodeskBlockMessage()
    newBlockMessage.set(getIsHolodeskBlockExisted)
    newBlockMessage
  }

  def fromGotIsHolodeskBlockExisted(gotIsHolodeskBlockExisted: GotIsHolodeskBlockExisted):
      BlockMessage = {

    val newBlockMessage = new HolodeskBlockMessage()
    newBlockMessage.set(gotIsHolodeskBlockExisted)
    newBlockMessage
  }
}
