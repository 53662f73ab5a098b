package org.apache.spark.storage

import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.storage.ds.segment.Segment
import io.zennenex.holodesk.utils.BlockManagerSelection
import org.apache.spark.network.{ConnectionManagerId, BufferMessage}
import org.apache.spark.util.Utils
import org.apache.spark.{Logging, SparkException}

import scala.util.{Failure, Success}

/**
 * Streams the rowblocks of one holodesk block from a single remote block manager, one request at a
 * time. initialize() must run first, since it sets loc, which sendRequest dereferences.
 */
class HolodeskBlockRemoteFetcherIterator(private val holodeskBlockManager: HolodeskBlockManager,
                                         blockId: BlockId, bms: Seq[BlockManagerId],
                                         columns: Array[Boolean] = null)
  extends Iterator[ByteBuffer] with Logging {
  private var _remoteFetchTime = 0L
  protected val results = new LinkedBlockingQueue[ByteBuffer]()
  protected var startTime = System.currentTimeMillis
  protected var bytesInFlight = 0L
  protected var rowblocksInFlight = 0
  val maxRowblocksInQueue = holodeskBlockManager.conf.getInt("spark.holodesk.remotefetch.max.rowblocks.inqueue", 3)
  val maxBytesInFlight = holodeskBlockManager.conf.getLong("spark.holodesk.remotefetch.max.bytes", 16 * 1024 * 1024)
  val fetchSizeOnce = holodeskBlockManager.conf.getInt("spark.holodesk.remotefetch.fetch.size", 1)

  val holodeskBlockId = blockId.asInstanceOf[HolodeskBlockId]
  val rowBlockStart = 0
  val rowBlockNum = holodeskBlockId.blockNum
  private var currentBlockIndex: Int = rowBlockStart
  var loc: BlockManagerId = null
  var sendRequestFailed = false
  var sendRequestErrorMessage: String = null
  var uuid: UUID = _
  protected def sendRequest(bms: Seq[BlockManagerId], start: Int, fetchSize: Int): Unit = {
    if (log.isDebugEnabled) {
      log.debug("[Holodesk Block Message]:%s".format("Send Block Fetch Iterator for " + blockId.toString + " " + start))
    }
    // Counted before sending and decremented in the completion callback, so wrapSendRequest sees
    // zero only after the previous reply has been queued. This keeps at most one request
    // outstanding. The index moves on before sending too, since the reply may chain the next
    // request before this call returns.
    results.synchronized { rowblocksInFlight += 1; currentBlockIndex = start + fetchSize }
    val requestBlockId = new HolodeskBlockId(holodeskBlockId.tableName, holodeskBlockId.millsTime, holodeskBlockId.blockManagerId);
    val cmId = new ConnectionManagerId(loc.host, loc.port)
    val blockMessage = HolodeskBlockMessage.fromGetHolodeskBlockWithColumns(new GetHolodeskBlockWithColumns(requestBlockId, columns, start, fetchSize, uuid))
    val blockMessageArray = new HolodeskBlockMessageArray(blockMessage)
    val fetchStart = System.currentTimeMillis()
    val future = holodeskBlockManager.connectionManager.sendMessageReliably(cmId, blockMessageArray.toBufferMessage)
    future.onComplete {
      case Success(message) =>
        val fetchDone = System.currentTimeMillis()
        _remoteFetchTime += fetchDone - fetchStart
        val bufferMessage = message.asInstanceOf[BufferMessage]
        val blockMessageArray = HolodeskBlockMessageArray.fromBufferMessage(bufferMessage)
        for (blockMessage <- blockMessageArray) {
          if (blockMessage.getType != BlockMessage.TYPE_GOT_BLOCK) {
            throw new SparkException(
              "Unexpected message " + blockMessage.getType + " received from " + cmId)
          }
          val blockId = blockMessage.getId
          val result = blockMessage.getData
          val networkSize = result.limit()
          var flag: Byte = 0
          // A one-byte payload is a status flag from the remote side, not row data.
          if (networkSize == 1) {
            flag = result.get
          }
          // Queued and uncounted under the lock that hasNext reads them under, so it never sees
          // the request done before its buffer is queued.
          if (networkSize == 1 && flag == Segment.SEGMENT_EMPTY_FLAG) {
            results.synchronized { results.put(Segment.EMPTY_BYTEBUFFER); rowblocksInFlight -= 1 }
          } else if (networkSize == 1 && flag == Segment.SEGMENT_ERROR_FLAG) {
            logError("[Holodesk Block Message]: The HolodeskBlock " + requestBlockId + " doesn't exist. Time taken: " + _remoteFetchTime + "ms")
            // As on a failed send: the error is stored and the consumer woken to throw it; the
            // throw below ends this callback before the next request is chained.
            sendRequestErrorMessage = "The HolodeskBlock " + requestBlockId + " doesn't exist in " + cmId + " during remote fetch"
            sendRequestFailed = true
            results.synchronized { results.put(Segment.EMPTY_BYTEBUFFER); rowblocksInFlight -= 1 }
            throw new HolodeskException(sendRequestErrorMessage)
          } else {
            results.synchronized { results.put(blockMessage.getData); rowblocksInFlight -= 1 }
          }
          logDebug("[Holodesk Block Message]: Got remote block " + blockId + " after " + Utils.getUsedTimeMs(startTime) + " from " + cmId + ". Fetch time taken: " + _remoteFetchTime + "ms")
        }
        // The next request is chained from this completion, not from next(). Fetching therefore
        // runs ahead of the consumer.
        wrapSendRequest
        logDebug("Send Request complete successfully")
      case Failure(exception) =>
        logError("[Holodesk Block Message]: Could not get block " + requestBlockId + " from " + cmId, exception)
        // The error is stored first, then an empty buffer is queued so that a next() blocked in
        // take() wakes up and throws it.
        sendRequestErrorMessage = "Could not get block " + requestBlockId + " from " + cmId
        sendRequestFailed = true
        results.synchronized { results.put(Segment.EMPTY_BYTEBUFFER); rowblocksInFlight -= 1 }
        logDebug("Send Request complete with failure")
    }(holodeskBlockManager.futureExecContext)
  }
  private def wrapSendRequest: Unit = {
    // Walks start indices in fetchSizeOnce steps. With blockNum 5 and fetch size 2, the starts are
    // 0, 2 and 4.
    if (rowblocksInFlight == 0 && currentBlockIndex < rowBlockStart + rowBlockNum) {
      sendRequest(bms, currentBlockIndex, fetchSizeOnce)
    }
  }

  def initialize(): Boolean = {
    // Chosen once; every later request in this iterator goes to this same location.
    loc = BlockManagerSelection.select(bms)
    val cmId = new ConnectionManagerId(loc.host, loc.port)
    if (!HolodeskBlockManagerWorker.syncIsHolodeskBlockExisted(
      new GetIsHolodeskBlockExisted(holodeskBlockId), cmId)) {
      logWarning("Can not find the holodesk " + holodeskBlockId + " from " + cmId)
      // Returns before any request is sent.
      return false
    }
    logDebug("Holodesk block " + holodeskBlockId + " exists from " + cmId + ", begin to initialize it.")

    // Send out the first request; further ones are chained from its completion
    if (currentBlockIndex < rowBlockStart + rowBlockNum) {
      sendRequest(bms, currentBlockIndex, fetchSizeOnce)
    }
    true
  }

  override def hasNext: Boolean = {
    // Stays true while a buffer is queued, a request is outstanding, or indices remain
    // unrequested.
    if (results.synchronized { results.size() == 0 && rowblocksInFlight == 0 &&
      currentBlockIndex >= rowBlockStart + rowBlockNum }) {
      false
    } else {
      true
    }
  }

  override def next(): ByteBuffer = {
    // Blocks until a completion callback queues a buffer. The failure flag is checked after take()
    // because the failure path wakes the consumer with an empty buffer.
    val result = results.take()
    if (sendRequestFailed) {
      throw new HolodeskException(sendRequestErrorMessage)
    }
    result
  }

}
