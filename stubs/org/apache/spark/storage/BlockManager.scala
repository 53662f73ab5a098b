// Stand-in for the modified Spark's BlockManager (11-argument constructor): block files in a local directory per executor (a ramdisk store as well when spark.ramdisk.dir is set), reserve() and removeBlock() reported to the block added/removed handlers, a ConnectionManager, and registration of itself and its slave actor with the master in initialize().
package org.apache.spark.storage

import java.io.File
import java.nio.ByteBuffer

import akka.actor.{ActorRef, ActorSystem}
import org.apache.spark.{Logging, MapOutputTracker, SecurityManager, SparkConf}
import org.apache.spark.network.ConnectionManager
import org.apache.spark.serializer.Serializer
import org.apache.spark.shuffle.ShuffleManager
import org.apache.spark.util.{IdGenerator, Utils}

import scala.concurrent.{ExecutionContext, ExecutionContextExecutorService}

/**
 * dockerId and host are read from spark.executor.dockerId (-1: not in docker) and
 * spark.executor.host (localhost). The eleventh argument is passed as null by the callers and is
 * not used here.
 */
abstract class BlockManager(
    val executorId: String,
    actorSystem: ActorSystem,
    val master: BlockManagerMaster,
    defaultSerializer: Serializer,
    maxMemory: Long,
    maxRamdisk: Long,
    val conf: SparkConf,
    securityManager: SecurityManager,
    mapOutputTracker: MapOutputTracker,
    shuffleManager: ShuffleManager,
    unused: AnyRef)
  extends Logging {

  val connectionManager = new ConnectionManager(conf.get("spark.executor.host", "localhost"))

  val blockManagerId = BlockManagerId(executorId, conf.getInt("spark.executor.dockerId", -1),
    connectionManager.id.host, connectionManager.id.port, 0)

  val futureExecContext: ExecutionContextExecutorService = ExecutionContext.fromExecutorService(
    Utils.newDaemonCachedThreadPool("block-manager-future-" + executorId))

  val diskBlockManager = new DiskBlockManager(
    conf.get("spark.local.dir", System.getProperty("java.io.tmpdir")), executorId)

  val diskStore = new DiskStore(this, diskBlockManager, Long.MaxValue)

  val ramdiskBlockManager: DiskBlockManager =
    conf.getOption("spark.ramdisk.dir").map(new DiskBlockManager(_, executorId)).orNull

  val ramdiskStore: DiskStore =
    if (ramdiskBlockManager == null) null else new DiskStore(this, ramdiskBlockManager, maxRamdisk)

  @volatile private var blockAddedHandler: BlockId => Unit = null
  @volatile private var blockRemoveHandler: BlockId => Unit = null

  def setBlockAddedHandler(handler: BlockId => Unit): Unit = blockAddedHandler = handler

  def setBlockRemoveHandler(handler: BlockId => Unit): Unit = blockRemoveHandler = handler

  private[storage] def reportBlockAdded(blockId: BlockId): Unit = {
    val handler = blockAddedHandler
    if (handler != null) handler(blockId)
  }

  def slaveActor: ActorRef

  def initialize(): Unit = {
    master.registerBlockManager(blockManagerId, slaveActor)
  }

  // Deletes the block's file and tells the block removed handler.
  def removeBlock(blockId: BlockId): Unit = {
    val removed =
      if (ramdiskStore != null && ramdiskStore.contains(blockId)) ramdiskStore.remove(blockId)
      else diskStore.remove(blockId)
    if (removed) {
      logDebug("Removed block " + blockId)
      val handler = blockRemoveHandler
      if (handler != null) handler(blockId)
    }
  }

  // This stand-in keeps no RDD, broadcast or shuffle blocks.
  def removeRdd(rddId: Int): Int = 0

  def removeBroadcast(broadcastId: Long, tellMaster: Boolean): Int = 0

  object shuffleBlockManager {
    def removeShuffle(shuffleId: Int): Boolean = true
  }

  def getStatus(blockId: BlockId): Option[StorageLevel] =
    if (ramdiskStore != null && ramdiskStore.contains(blockId)) Some(StorageLevel.RAMFS_AND_DISK)
    else if (diskStore.contains(blockId)) Some(StorageLevel.DISK_ONLY)
    else None

  def getMatchingBlockIds(filter: BlockId => Boolean): Seq[BlockId] =
    ((if (ramdiskBlockManager == null) Nil else ramdiskBlockManager.getAllBlocks) ++
      diskBlockManager.getAllBlocks).filter(filter)

  def stop(): Unit = {
    connectionManager.stop()
    futureExecContext.shutdown()
    diskBlockManager.stop()
    if (ramdiskBlockManager != null) ramdiskBlockManager.stop()
  }
}

object BlockManager {
  val ID_GENERATOR = new IdGenerator

  def getMaxMemory(conf: SparkConf): Long = Runtime.getRuntime.maxMemory

  // The ramdisk's capacity in bytes (spark.ramdisk.size), unbounded when not set.
  def getMaxRamdisk(conf: SparkConf): Long = conf.getLong("spark.ramdisk.size", Long.MaxValue)

  // Frees the memory of a mapped or direct buffer now instead of at garbage collection.
  def dispose(buffer: ByteBuffer): Unit = {
    if (buffer != null && buffer.isDirect) {
      val unsafeField = classOf[sun.misc.Unsafe].getDeclaredField("theUnsafe")
      unsafeField.setAccessible(true)
      unsafeField.get(null).asInstanceOf[sun.misc.Unsafe].invokeCleaner(buffer)
    }
  }
}
