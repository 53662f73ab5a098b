/*
 * Provides Holodesk's Spark block manager, which stores table segments as block files on a ramdisk
 * or local disk and serves them to readers. A read tries the local mapped file first, then remote
 * block managers, then the table's checkpoint path, and may reserve a "_rec" file so the
 * checkpoint copy can be restored locally. A "_rec" file newer than the recovery timeout marks its
 * block as recovering, and the contains checks then treat the block as absent. New blocks get ids
 * from a strictly increasing timestamp plus the numeric executor id, and reserve one maximum-size
 * segment of space. The companion object finds the running instance through SparkEnv.
 */
package org.apache.spark.storage

import java.io.{RandomAccessFile, File}
import java.nio.channels.FileChannel.MapMode
import java.nio.ByteBuffer
import java.util.{UUID, Iterator => JIterator}

import akka.actor.{ActorRef, Props, ActorSystem}
import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common.Table
import io.zennenex.holodesk.storage.ds.iterator.{HdfsByteBufferIterator, OneItemIterator}
import io.zennenex.holodesk.storage.ds.segment._
import org.apache.spark.serializer.Serializer
import org.apache.spark.shuffle.ShuffleManager
import org.apache.spark.{MapOutputTracker, SecurityManager, SparkConf, SparkEnv}

import scala.collection.JavaConversions._

/**
 * Mutable holder for one mapped read: the byte range, the buffer and whether it lives on the heap.
 */
case class HolodeskBlockEntry(var start: Int, var length: Int,
    var byteBuffer: ByteBuffer, var isInHeap: Boolean)

/**
 * Passes the ramdisk size from the config to the base manager alongside the normal memory limit.
 */
class HolodeskBlockManager(
    executorId: String,
    actorSystem: ActorSystem,
    master: BlockManagerMaster,
    defaultSerializer: Serializer,
    conf: SparkConf,
    securityManager: SecurityManager,
    mapOutputTracker: MapOutputTracker,
    shuffleManager: ShuffleManager)
  extends BlockManager(
    executorId,
    actorSystem,
    master,
    defaultSerializer,
    BlockManager.getMaxMemory(conf),
    BlockManager.getMaxRamdisk(conf),
    conf,
    securityManager,
    mapOutputTracker,
    shuffleManager,
    null
  ) {

  /**
   * Milliseconds after which a "_rec" file no longer counts as an active recovery; the default is
   * 30 * 60 * 1000 = 1,800,000, that is 30 minutes.
   */
  val holodeskSegmentRecoveryTimeout = conf.get(
    "holodesk.segment.recovery.timeout", (30 * 60 * 1000).toString).toLong

  /**
   * When true, even local blocks are read through the remote fetcher; the default of the reads'
   * forceRemote, which a scan passes for itself.
   */
  var remoteReadForceOpen = false

  /**
   * Returns null when the block has no local file on the ramdisk or the disk.
   */
  private[spark] def getRecoveringFile(blockId: HolodeskBlockId): File = {
    val res = getLocalFile(blockId)
    if (res != None) getRecoveringFile(res.get) else null
  }

  private[spark] def getRecoveringFile(file: File): File = {
    val blockName = file.getName()
    // A block file "x" in some directory recovers into "x_rec" in that same directory.
    new File(file.getParent(), blockName + "_rec")
  }

  /**
   * A stale "_rec" file, one older than the timeout, is ignored, so the block reads as not
   * recovering.
   */
  private[spark] def isInRecovering(blockId: HolodeskBlockId): Boolean = {
    val res = getLocalFile(blockId)
    if (res != None) {
      val recFile = getRecoveringFile(res.get)
      return (recFile.exists() &&
        System.currentTimeMillis() - recFile.lastModified() < holodeskSegmentRecoveryTimeout)
    }
    false
  }

  /**
   * Moves a finished recovery file to the block's own name; if the rename fails, the partial file
   * is deleted rather than left behind.
   */
  private[spark] def recoverFinish(recFile: File, blockId: BlockId) = {
    if (recFile != null) {
      if (recFile.exists()) {
        val newFile = new File(recFile.getParent(), blockId.toString)
        if (!recFile.renameTo(newFile)) {
          recFile.delete()
        }
      }
    }
  }

  /**
   * Removes both the partial recovery file and any local block file, so no half-written copy stays
   * visible.
   */
  private[spark] def recoverFailed(blockId: HolodeskBlockId) = {
    getRecoveringFile(blockId).delete()
    val file = getLocalFile(blockId)
    if (file != None) {
      file.get.delete()
    }
  }

  /**
   * The block must be registered, exist as a regular file and not be under recovery; the disk
   * check below applies the same three conditions.
   */
  @inline private def ramdiskContainsBlock(blockId: HolodeskBlockId): Boolean = {
    (ramdiskBlockManager != null && ramdiskBlockManager.containsBlock(blockId) &&
      ramdiskBlockManager.getFile(blockId).isFile && !isInRecovering(blockId))
  }

  @inline private def diskContainsBlock(blockId: HolodeskBlockId): Boolean = {
    (diskBlockManager != null && diskBlockManager.containsBlock(blockId) &&
      diskBlockManager.getFile(blockId).isFile && !isInRecovering(blockId))
  }

  private var _slaveActor: ActorRef = null

  /**
   * The slave actor is created on first use and the same reference is reused afterwards.
   */
  override def slaveActor: ActorRef = {
    if (_slaveActor == null) {
      _slaveActor = actorSystem.actorOf(Props(
        new HolodeskBlockManagerSlaveActor(this, mapOutputTracker)),
        name = "HolodeskBlockManagerActor" + BlockManager.ID_GENERATOR.next)
    }
    _slaveActor
  }

  /**
   * Initialize the base BlockManager, then start the Holodesk block manager worker.
   */
  override def initialize() {
    // The base manager is initialized before the worker starts, because the worker is handed this
    // manager.
    super.initialize()
    HolodeskBlockManagerWorker.startHolodeskBlockManagerWorker(this)
  }

  val byteBufferPool = new ByteBufferPool

  var lastTimeSeed: Long = 0

  /**
   * Wraps the buffers from getHolodeskByteBuffer in a read-only segment sized by the table's
   * column count; only cached reads pass the block name to the segment. The returned flag is the
   * copy-to-heap flag from the buffer lookup.
   */
  def getHolodeskSegment(table: Table, blockId: BlockId, bms: Seq[BlockManagerId],
                         needColumn: Array[Boolean], cached: Boolean,
                         forceRemote: Boolean = remoteReadForceOpen): (Segment, Boolean) = {
    val (bufferIter, copyToHeap) = HolodeskBlockManager.getHolodeskBlockManager().
      getHolodeskByteBuffer(table, blockId, bms, needColumn, forceRemote)
    if (cached) {
      (new ByteBufferIteratorReadOnlySegment(table.columns.length,
        bufferIter, blockId.toString), copyToHeap)
    } else {
      (new ByteBufferIteratorReadOnlySegment(table.columns.length,
        bufferIter), copyToHeap)
    }

  }

  /**
   * Resolves a block in three steps: local mapping, remote fetch, then the checkpoint file. The
   * flag returned with the iterator is true on every path shown.
   */
  def getHolodeskByteBuffer(table: Table, blockId: BlockId, bms: Seq[BlockManagerId],
                            needColumns: Array[Boolean],
                            forceRemote: Boolean = remoteReadForceOpen): (JIterator[ByteBuffer], Boolean) = {
    val byteBufferIterator: (JIterator[ByteBuffer], Boolean) =
    try {
      // A block counts as local when this executor's id is among the holders in bms.
      val isLocalBlock = bms.exists(_ == SparkEnv.get.blockManager.blockManagerId)
      if (bms.size > 0) {
        // Any failure while mapping the local file becomes null, so the read falls through to the
        // checkpoint path and does not fail.
        if (!forceRemote && isLocalBlock) {
          try {
            val res = getLocalByteBuffer(blockId)
            if (res == null) {
              null
            } else {
              (new OneItemIterator(res._1), res._2)
            }
          } catch {
            case _: Throwable =>
              null
          }
        } else {
          val iter = getRemoteByteBuffer(blockId, bms, needColumns)
          if (iter == null) {
            null
          } else {
            (iter, true)
          }
        }
      } else {
        // With an empty holder list there is nothing to fetch, so only the checkpoint can serve
        // the block.
        null
      }
    }
    if (byteBufferIterator != null) {
      return byteBufferIterator
    }

    // Without a checkpoint, a block that is neither local nor remote cannot be rebuilt.
    if (!table.isCheckPointed) {
      throw new HolodeskException("Holodesk block %s not found.".format(
        blockId.toString))
    }

    val holodeskBlockId = blockId.asInstanceOf[HolodeskBlockId]
    val isLocalBlock = bms.exists(_ == SparkEnv.get.blockManager.blockManagerId)
    val isBlockRecovering = isInRecovering(holodeskBlockId)
    // A recovery file is reserved only when no recovery is already running and the table's policy
    // allows it: always when remote recovery is allowed, otherwise only for a local block when
    // local recovery is allowed.
    val recoveryFile = if (!isBlockRecovering &&
      (table.getRecoveryPolicy.allowRemote ||
        (table.getRecoveryPolicy.allowLocal && isLocalBlock))) {
      getRecoveringFile(createRecoveryHolodeskBlock(holodeskBlockId))
    } else null

    log.debug("Read holodesk data from " + blockId.toString)
    (new HdfsByteBufferIterator(table.getCheckPointPath + "/" + blockId.toString,
      null, recoveryFile, this, holodeskBlockId), true)
  }

  /**
   * Returns null when no valid holder remains or the fetcher fails to initialize; each fetch gets
   * a fresh random UUID.
   */
  def getRemoteByteBuffer(blockId: BlockId, bms: Seq[BlockManagerId],
                          needColumns: Array[Boolean]): JIterator[ByteBuffer] = {
    require(blockId != null, "BlockId is null")
    val validBms = bms.filterNot(_.isInvalidBlockManagerId)
    var iter: HolodeskBlockRemoteFetcherIterator = null
    if (validBms.length > 0) {
      iter = new HolodeskBlockRemoteFetcherIterator(this, blockId, validBms, needColumns)
    }
    if (iter != null) {
      iter.uuid = UUID.randomUUID()
    }
    if (iter == null || !iter.initialize()) {
      logWarning("HolodeskBlock " + blockId + " doesn't exist, return null iterator")
      return null
    }
    iter
  }

  /**
   * Prefers the ramdisk copy over the disk copy; unlike the contains checks, this does not look at
   * recovery state.
   */
  def getLocalFile(blockId: BlockId): Option[File] = {
    if (ramdiskBlockManager != null && ramdiskBlockManager.containsBlock(blockId)) {
      Option(ramdiskBlockManager.getFile(blockId))
    } else if (diskBlockManager != null && diskBlockManager.containsBlock(blockId)) {
      Option(diskBlockManager.getFile(blockId))
    } else {
      None
    }
  }

  /**
   * Reads part of a segment for a remote request; the uuid is handed to the segment reader.
   */
  def getLocalHolodeskByteBuffer(blockId: BlockId, start: Int,
      length: Int, columns: Array[Boolean], uuid: UUID): ByteBuffer = {
    def readSegment(file: File): ByteBuffer = {
      val prs = new PartReadSegment(file, byteBufferPool)
      prs.init(null, Segment.OpenMode.RO)
      prs.setUUID(uuid)
      prs.getBlockByteBuffer(start, length, columns, null)
    }

    if (ramdiskContainsBlock(blockId.asInstanceOf[HolodeskBlockId])) {
      val file = ramdiskBlockManager.getFile(blockId)
      return readSegment(file)
    } else if (diskContainsBlock(blockId.asInstanceOf[HolodeskBlockId])) {
      val file = diskBlockManager.getFile(blockId)
      return readSegment(file)
    } else {
      // A missing block answers with a one-byte buffer holding the segment error flag, flipped so
      // the reader sees exactly that byte.
      ByteBuffer.allocate(1).put(Segment.SEGMENT_ERROR_FLAG).flip().asInstanceOf[ByteBuffer]
    }
  }

  /**
   * Memory-maps the block's byte range, or returns null when the block is absent or recovering.
   * Closing the file afterwards is fine, because a mapping stays valid after its channel is
   * closed.
   */
  def getLocalByteBuffer(blockId: BlockId): (ByteBuffer, Boolean) = {
    val holoblockId = blockId.asInstanceOf[HolodeskBlockId]
    val start = holoblockId.start
    val length = holoblockId.length
    val he: HolodeskBlockEntry = new HolodeskBlockEntry(start, length, null, false)
    if (ramdiskContainsBlock(holoblockId)) {
      he.isInHeap = false
      val file = ramdiskBlockManager.getFile(blockId)
      val raf: RandomAccessFile = new RandomAccessFile(file, "r")
      try {
        // With start 4096 and length 1024, bytes 4096 to 5119 are mapped; a negative start or
        // length maps the whole file instead.
        if (start >= 0 && length >= 0) {
          he.byteBuffer = raf.getChannel.map(MapMode.READ_ONLY, start, length)
        } else {
          log.warn("Can't determinate length for %s, use file length instead.".format(blockId))
          he.byteBuffer = raf.getChannel.map(MapMode.READ_ONLY, 0, file.length())
        }
      } finally {
        raf.close()
      }
      (he.byteBuffer, !he.isInHeap)
    } else if (diskContainsBlock(holoblockId)) {
      he.isInHeap = false
      val file = diskBlockManager.getFile(blockId)
      val raf = new RandomAccessFile(file, "r")
      try {
        // On disk only a negative length chooses the whole file; a negative start with a valid
        // length is passed to map as it is.
        if (length >= 0) {
          he.byteBuffer = raf.getChannel.map(MapMode.READ_ONLY, start, length)
        } else {
          log.warn("Can't determinate length for %s, use file length instead.".format(blockId))
          he.byteBuffer = raf.getChannel.map(MapMode.READ_ONLY, 0, file.length())
        }
      } finally {
        raf.close()
      }
      (he.byteBuffer, !he.isInHeap)
    } else {
      null
    }
  }

  // Numeric executor id used in new block ids; Int.MaxValue when it is unavailable.
  private lazy val blockManagerIdNum: Int = {
    try {
      if (blockManagerId.isInvalidBlockManagerId) {
        Int.MaxValue
      } else {
        blockManagerId.executorId.toInt
      }
    } catch {
      case _: Throwable =>
        Int.MaxValue
    }
  }

  /**
   * Spins until the clock moves past the last value handed out, so ids built from it differ; for
   * example, if the last value is 1000 and the clock reads 1000, it loops until it reads 1001. A
   * clock that goes backwards throws.
   */
  def getUnrepeatTimestamp(): Long = synchronized {
    var time: Long = System.currentTimeMillis()
    while (time == lastTimeSeed) {
      time = System.currentTimeMillis()
    }
    if (time < lastTimeSeed) {
      throw new HolodeskException("We found last timestamp is greater than current time.")
    }
    lastTimeSeed = time
    time
  }

  /**
   * Reserves one maximum-size segment, on the ramdisk first; each failed reservation retries with
   * a fresh timestamp id.
   */
  def createNewHolodeskBlock(tablename: String): (HolodeskBlockId, File) = {
    var putRes: (File, Any) = null;
    var holodeskBlockId = new HolodeskBlockId(tablename, getUnrepeatTimestamp,
      blockManagerIdNum)
    if (ramdiskStore != null) {
      putRes = ramdiskStore.reserve(holodeskBlockId, Segment.MaxSize, StorageLevel.RAMFS_AND_DISK)
      while (putRes == null) {
        holodeskBlockId = new HolodeskBlockId(tablename, getUnrepeatTimestamp,
          blockManagerIdNum)
        putRes = ramdiskStore.reserve(holodeskBlockId, Segment.MaxSize, StorageLevel.RAMFS_AND_DISK)
      }
    }
    // Falls back to disk when there is no ramdisk or the ramdisk reservation's second element is
    // null; the disk keeps the latest id and retries the same way.
    if (putRes == null || putRes._2 == null) {
      putRes = diskStore.reserve(holodeskBlockId, Segment.MaxSize, StorageLevel.DISK_ONLY)
      while (putRes == null) {
        holodeskBlockId = new HolodeskBlockId(tablename, getUnrepeatTimestamp,
          blockManagerIdNum)
        putRes = diskStore.reserve(holodeskBlockId, Segment.MaxSize, StorageLevel.DISK_ONLY)
      }
    }
    (holodeskBlockId, putRes._1)
  }

  /**
   * Reserves space under the existing block id, with no retry; the call throws when even the disk
   * cannot reserve.
   */
  def createRecoveryHolodeskBlock(holodeskBlockId: HolodeskBlockId): File = {
    var putRes: (File, Any) = null
    if (ramdiskStore != null) {
      putRes = ramdiskStore.reserve(holodeskBlockId, Segment.MaxSize, StorageLevel.RAMFS_AND_DISK)
    }
    if (putRes == null || putRes._2 == null) {
      putRes = diskStore.reserve(holodeskBlockId, Segment.MaxSize, StorageLevel.DISK_ONLY)
      if (putRes == null) {
        throw new HolodeskException("Internal error")
      }
    }
    putRes._1
  }

  /**
   * Blocks under recovery count as not existing.
   */
  def isHolodeskBlockExisted(holodeskBlockId: BlockId): Boolean = {
    (ramdiskContainsBlock(holodeskBlockId.asInstanceOf[HolodeskBlockId]) ||
      diskContainsBlock(holodeskBlockId.asInstanceOf[HolodeskBlockId]))
  }
}

object HolodeskBlockManager {
  /**
   * Casts the block manager in SparkEnv, so the environment must have been built with this class.
   */
  def getHolodeskBlockManager(): HolodeskBlockManager = {
    SparkEnv.get.blockManager.asInstanceOf[HolodeskBlockManager]
  }

  /**
   * Evaluated once on first access and cached afterwards.
   */
  lazy val blockManagerId: BlockManagerId = {
    HolodeskBlockManager.getHolodeskBlockManager().blockManagerId
  }

  def getHolodeskBlockManagerMaster(): HolodeskBlockManagerMaster = {
    SparkEnv.get.blockManager.master.asInstanceOf[HolodeskBlockManagerMaster]
  }
}
