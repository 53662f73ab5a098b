/*
 * Sends and serves Holodesk block requests over the block manager's connection manager. On
 * receipt, a buffer message is parsed into a Holodesk block message array. Each entry is answered
 * by processBlockMessage, which handles column-filtered block reads and existence checks itself
 * and passes every other type to the parent worker. The answers go back packed into one buffer
 * message. The companion object does the sending side: it wraps one request, blocks until the
 * reply arrives and returns the first entry of that reply. startHolodeskBlockManagerWorker must
 * run before either sync call, because both read the worker it stores.
 */
package org.apache.spark.storage

import java.nio.ByteBuffer
import java.util.UUID

import scala.concurrent.Await
import scala.concurrent.duration.Duration
import scala.util.{Failure, Success, Try}

import akka.dispatch.ExecutionContexts._

import org.apache.spark._
import org.apache.spark.network._
import org.apache.spark.util.Utils

/**
 * A [[org.apache.spark.storage.BlockManagerWorker]] for [[org.apache.spark.storage.HolodeskBlockManager]].
 * @param holodeskBlockManager holodesk block manager that this worker deals with
 */
private[spark]
class HolodeskBlockManagerWorker(
    val holodeskBlockManager: HolodeskBlockManager)
  extends BlockManagerWorker(holodeskBlockManager) {

  /**
   * Always returns a reply. If the whole batch is handled, the reply holds the parsed answers;
   * otherwise it is an empty buffer message flagged as an error and carrying the request's id.
   */
  override def onBlockMessageReceive(msg: Message, id: ConnectionManagerId): Option[Message] = {
    logDebug("Handling holodesk message " + msg)
    msg match {
      case bufferMessage: BufferMessage => {
        logDebug("Handling as a buffer message " + bufferMessage)
        try {
          val blockMessages = HolodeskBlockMessageArray.fromBufferMessage(bufferMessage)
          logDebug("Parsed as a block message array")
          // Requests answered with None are dropped, so the reply can be shorter than the request.
          // For example, three requests where one block read returns null give two replies.
          val responseMessages = blockMessages.map(processBlockMessage).filter(_ != None).map(_.get)
          Some(new HolodeskBlockMessageArray(responseMessages).toBufferMessage)
        } catch {
          case e: Exception => {
            logError("Exception handling buffer message", e)
            // An exception on any entry discards the answers already built, and the whole batch is
            // answered with this one error message.
            val errorMessage = Message.createBufferMessage(msg.id)
            errorMessage.hasError = true
            Some(errorMessage)
          }
        }
      }
      // Messages that are not buffer messages cannot be parsed into block arrays, so they get the
      // same kind of error reply.
      case _ => {
        logError("Unknown type message received: " + msg);
        val errorMessage = Message.createBufferMessage(msg.id)
        errorMessage.hasError = true
        Some(errorMessage)
      }
    }
  }

  override def processBlockMessage(blockMessage: BlockMessage): Option[BlockMessage] = {
    val messageType = blockMessage.getType
    if (HolodeskBlockMessage.TYPE_GET_HOLODESK_BLOCK_WITH_COLUMNS == messageType) {
      // The message-type test above is what this code relies on to treat the message as a
      // HolodeskBlockMessage.
      val hbm = blockMessage.asInstanceOf[HolodeskBlockMessage]
      val gB = new GetHolodeskBlockWithColumns(blockMessage.getId, hbm.getColumns, hbm.getStart,
        hbm.getLength, hbm.getUUID)
      logDebug("Received [" + gB + "]")
      val buffer = getBlockWithColumns(gB.id, gB.columns, gB.start, gB.length, gB.uuid)
      // A null buffer from the local read means this request gets no answer at all;
      // onBlockMessageReceive filters out the None.
      if (buffer == null) {
        return None
      }
      Some(BlockMessage.fromGotBlock(GotBlock(gB.id, buffer)))
    } else if (HolodeskBlockMessage.TYPE_GET_IS_HOLODESK_BLOCK_EXISTED == messageType) {
      val blockId = blockMessage.getId
      // Unlike block reads, an existence check is answered whether the result is true or false.
      Some(HolodeskBlockMessage.fromGotIsHolodeskBlockExisted(GotIsHolodeskBlockExisted(blockId,
        holodeskBlockManager.isHolodeskBlockExisted(blockId))))
    } else {
      super.processBlockMessage(blockMessage)
    }
  }

  /**
   * Get block from local holodesk block manager.
   * @param id block id to get
   * @param columns which columns to use
   * @param start start position in this block
   * @param length length to read
   * @param uuid uuid of this task
   * @return requested ByteBuffer
   */
  private def getBlockWithColumns(
      id: BlockId,
      columns: Array[Boolean],
      start: Int = -1,
      length: Int = -1,
      uuid:UUID = null): ByteBuffer = {
    // The start time is kept only so the debug log below can report how long the local read took.
    val startTimeMs = System.currentTimeMillis()
    logDebug("GetBlock " + id + " started from " + startTimeMs)
    val buffer =
      holodeskBlockManager.getLocalHolodeskByteBuffer(id, start, length, columns, uuid)
    logDebug("GetBlock " + id + " used " + Utils.getUsedTimeMs(startTimeMs)
      + " and got buffer " + buffer)
    buffer
  }
}

/**
 * The [[org.apache.spark.storage.HolodeskBlockManagerWorker]] singleton to deal with
 * [[org.apache.spark.storage.GetHolodeskBlockWithColumns]].
 */
private[spark] object HolodeskBlockManagerWorker extends Logging {

  /**
   * Stays null until startHolodeskBlockManagerWorker runs. A sync call made before that fails when
   * it dereferences this field.
   */
  private var holodeskBlockManagerWorker: HolodeskBlockManagerWorker = null

  def startHolodeskBlockManagerWorker(manager: HolodeskBlockManager) {
    holodeskBlockManagerWorker = new HolodeskBlockManagerWorker(manager)
    // Registers the instance's handler, so every message arriving on this connection manager goes
    // through onBlockMessageReceive.
    manager.connectionManager.onReceiveMessage(holodeskBlockManagerWorker.onBlockMessageReceive)
  }

  def syncGetBlockWithColumns(
      msg: GetHolodeskBlockWithColumns,
      toConnManagerId: ConnectionManagerId): ByteBuffer = {
    val blockManager = holodeskBlockManagerWorker.holodeskBlockManager
    val connectionManager = blockManager.connectionManager
    val blockMessage = HolodeskBlockMessage.fromGetHolodeskBlockWithColumns (msg)
    val blockMessageArray = new HolodeskBlockMessageArray(blockMessage)
    // Waits with no timeout. Try turns a failed send or failed future into Failure instead of
    // throwing, but the cast and parse below are outside it.
    val responseMessage = Try(Await.result(connectionManager.sendMessageReliably(toConnManagerId,
      blockMessageArray.toBufferMessage),
      Duration.Inf))
    responseMessage match {
      case Success(message) => {
        val bufferMessage = message.asInstanceOf[BufferMessage]
        logDebug("Response message received " + bufferMessage)
        // The return inside foreach ends the method with the first message's data, and any later
        // messages are ignored. An empty reply array falls through to the trailing null.
        HolodeskBlockMessageArray.fromBufferMessage(bufferMessage).foreach(blockMessage => {
          logDebug("Found " + blockMessage)
          return blockMessage.getData
        })
      }
      case Failure(exception) =>
        logDebug("No response message received")
        return null
    }
    null
  }

  def syncIsHolodeskBlockExisted(
      msg: GetIsHolodeskBlockExisted,
      toConnManagerId: ConnectionManagerId): Boolean = {
    val blockManager = holodeskBlockManagerWorker.holodeskBlockManager
    val connectionManager = blockManager.connectionManager
    val blockMessage = HolodeskBlockMessage.fromGetIsHolodeskBlockExisted(msg)
    val blockMessageArray = new HolodeskBlockMessageArray(blockMessage)
    val responseMessage = Try(Await.result(connectionManager.sendMessageReliably(toConnManagerId,
      blockMessageArray.toBufferMessage),
      Duration.Inf))
    responseMessage match {
      case Success(message) => {
        val bufferMessage = message.asInstanceOf[BufferMessage]
        logDebug("Response message received " + bufferMessage)
        HolodeskBlockMessageArray.fromBufferMessage(bufferMessage).foreach(blockMessage => {
          // Only an existence answer is accepted; any other type throws SparkException to the
          // caller.
          if (HolodeskBlockMessage.TYPE_GOT_IS_HOLODESK_BLOCK_EXISTED != blockMessage.getType) {
            throw new SparkException("Unexpected message " + blockMessage.getType + " received from "
              + toConnManagerId)
          }
          logDebug("Found " + blockMessage)
          return blockMessage.asInstanceOf[HolodeskBlockMessage].getIsExisted
        })
      }
      case Failure(exception) =>
        logDebug("No response message received")
        // A failed or interrupted exchange is reported as the block not existing, the same result
        // as a true negative.
        return false
    }
    // Reached only when the reply parsed into an empty message array.
    logDebug("Can not get any valid response message from " + toConnManagerId)
    false
  }
}
