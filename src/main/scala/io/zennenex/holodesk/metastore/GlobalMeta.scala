package io.zennenex.holodesk.metastore

import java.util.concurrent.ConcurrentHashMap

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common._
import io.zennenex.holodesk.utils.{FSUtils, ZKUtils, ZKWrapper}
import org.apache.hadoop.fs.Path
import org.apache.spark.Logging
import org.apache.spark.storage.{BlockManagerId, HolodeskBlockId, HolodeskBlockManager}

import scala.collection.mutable

//////////////////////////////////////////////////////////////////////////////////////////////////////////////
// Holodesk Global Meta Classes
//////////////////////////////////////////////////////////////////////////////////////////////////////////////

/**
 *  Cluster mode Meta, be responsible for distribute mode
 */
class GlobalMeta extends LocalMeta with Logging {
  private var master: GlobalMetaMaster = null

  private val _lock: Byte = 0
  private var updatingThread: MetaOperatorThread = null

  override protected def isGlobalMeta(): Boolean = true

  def initUpdatingThread(master: GlobalMetaMaster) {
    // Only the first master passed in takes effect; later calls are ignored and no second thread
    // is started.
    if (this.master == null) {
      _lock.synchronized {
        if (this.master == null) {
          this.master = master
          this.updatingThread = new MetaOperatorThread(master)
          this.updatingThread.start()
        }
      }
    }
  }

  /**
   * Requires initUpdatingThread to have run first, otherwise updatingThread is null. Each block is
   * queued as its own commit operator, so commits run on the updating thread, not the caller's.
   */
  def updateBlockId(bmId: BlockManagerId, blocks: Seq[HolodeskBlockInfo]) {
    blocks.foreach(block => {
      updatingThread.addOperator(
        new BlockCommitOperator(bmId, block.blockId))
    })
  }
}

/**
 * The Holodesk Global Meta Master class is for retrieving and updating
 * meta information in zookeeper service.
 * @param zkAddr the zookeeper address
 */
class GlobalMetaMaster(val zkAddr: String, timeout: Int = 10000) extends HolodeskMetaMaster with Logging {
  val blockThreadLocker: Byte = 0
  var holdWriteLock: Boolean = false
  var zookeeper: ZKWrapper = new ZKWrapper(zkAddr, timeout)
  val lockMap = new ConcurrentHashMap[String, String]
  /**
   * Set whether write locks are held when acquired.
   * @param v the flag passed on when acquiring write locks
   */
  def setHoldWriteLock(v: Boolean) {
    holdWriteLock = v
  }
  /**
   * Set up the write lock token.
   * @param tableName table on which to create write lock, case-insensitive
   * @param wLock write lock name to set up
   */
  def addWLockToken(tableName: String, wLock: String) = {
    // Lock tokens are keyed by the lowercased table name, so every lookup must lowercase too.
    val tn = tableName.toLowerCase
    // An existing token for the table is kept, never overwritten.
    if (!lockMap.containsKey(tn)) {
      lockMap.put(tn, wLock)
    }
  }

  /**
   * Acquire write lock of table.
   * @param tableName the string of table name, case-insensitive
   * @return true if acquired write lock.
   */
  def acquireWLock(tableName: String): Boolean = {
    val tn = tableName.toLowerCase
    // A cached token is reused only while zookeeper still reports this master as its owner.
    val lockToken: String = lockMap.get(tn)
    if (lockToken != null && ZKUtils.isWLockOwner(zookeeper, tn, lockToken)) {
      true
    } else {
      // holdWriteLock is passed through on every fresh acquire; changing it affects only later
      // acquisitions.
      ZKUtils.acquireWLock(zookeeper, tn, checkTimeoutLock = true, holdWriteLock) match {
        case Some(lock) =>
          lockMap.put(tn, lock)
          true
        // On failure a previous, no longer owned token is dropped, so callers find no token.
        case None =>
          lockMap.remove(tn, lockToken)
          false
      }
    }
  }

  /**
   * Get write lock token if exists, otherwise, return null.
   * @param tableName The string of table name, case-insensitive.
   * @return null if not exists, otherwise, return the write lock.
   */
  def getWLock(tableName: String): String = {
    val tn = tableName.toLowerCase
    lockMap.get(tn)
  }

  def freeWLock(tableName: String) {
    val lock: String = lockMap.get(tableName.toLowerCase)
    if (lock != null) {
      lockMap.remove(tableName.toLowerCase)
      ZKUtils.releaseWLock(zookeeper, tableName.toLowerCase, lock)
    }
  }

  /**
   * (Administration use method)
   * List all the table metas registered at zookeeper
   * @return
   */
  override def listTable(): Array[Table] = {
    ZKUtils.listTables(zookeeper)
  }

  /**
   * (Engine use method)
   * Create a stream in holodesk, stream data can be cleanup automatically
   * @param tableName the name of the stream data
   * @param column columns of the stream, must have a timestamp column
   * @param timeWindow the time window length for stream(in ms)
   * @return a Table instance for table meta(This table is only represent a table meta)
   */
  def createStreamingTable(tableName: String, column: Array[Column], cube: Cube = null, timeWindow: Long,
                           windowTimeout: Long): Table = synchronized {
    var lockToken = lockMap.get(tableName.toLowerCase)
    if (lockToken == null || !ZKUtils.isWLockOwner(zookeeper, tableName, lockToken)) {
      acquireWLock(tableName.toLowerCase)
      lockToken = lockMap.get(tableName.toLowerCase)
    }
    // Returns null both when no lock could be acquired and when the table could not be stored;
    // callers cannot tell these apart.
    if (lockToken == null) {
      null
    } else {
      // TODO: check if the column and cube designation is legal
      val table = new Table(tableName.toLowerCase, column, metaType = HolodeskMeta.GlobalMeta, timeWindow = timeWindow,
        windowTimeout = windowTimeout, cube = cube)
      if (!ZKUtils.putTable(zookeeper, table, lockToken)) {
        null
      } else {
        table
      }
    }
  }

  /**
   * Create or get table entity
   * @param tableName the name of the table
   * @param column columns of the table, if not need to create, just set null
   * @param windowLength the window length(in ms)
   * @param windowTimeout the window period(in ms)
   * @param cube cube of the table, if null, means no cube
   * @param createTable whether to create table if not exists
   * @return a Table object
   */
  override def createOrGetTable(tableName: String, column: Array[Column], windowLength: Long,
                                windowTimeout: Long, cube: Cube, createTable: Boolean): Table = {
    // An existing table is returned as stored; column, window and cube arguments are then ignored
    // and no lock is taken.
    if (ZKUtils.isTableExists(zookeeper, tableName.toLowerCase)) {
      ZKUtils.getTable(zookeeper, tableName.toLowerCase)
    } else if (createTable) {
      var lockToken = lockMap.get(tableName.toLowerCase)
      if (lockToken == null || !ZKUtils.isWLockOwner(zookeeper, tableName, lockToken)) {
        acquireWLock(tableName.toLowerCase)
        lockToken = lockMap.get(tableName.toLowerCase)
      }
      if (lockToken == null) {
        null
      } else {
        // TODO: check if the column and cube designation is legal
        val table = new Table(tableName.toLowerCase, column, metaType = HolodeskMeta.GlobalMeta, timeWindow = windowLength,
          windowTimeout = windowTimeout, cube = cube)
        if (!ZKUtils.putTable(zookeeper, table, lockToken)) {
          null
        } else {
          table
        }
      }
    } else {
      // Reached only when the table is absent and createTable is false.
      throw new HolodeskException("Table %s not found.".format(tableName))
    }
  }

  /**
   * (Engine use method)
   * update the block id for table blocks
   * @param tableName the table name of which to update the blocks, case-insensitive
   * @param bmId which blockManager to update
   * @param blocks which blocks to be updated by blockManager
   */
  override def updateBlockIds(tableName: String, bmId: BlockManagerId, blocks: Seq[HolodeskBlockInfo]) {
    // Serializes each read-modify-write of the block meta within this JVM, so two concurrent
    // updates cannot both read the same map and overwrite each other.
    blockThreadLocker.synchronized({
      // The write lock is taken before the block meta is read, so another master cannot write
      // between this read and the write.
      acquireWLock(tableName.toLowerCase)
      var lockToken = lockMap.get(tableName.toLowerCase)
      // read data into hashList
      val tn = tableName.toLowerCase
      val bmMap = ZKUtils.readBlockMeta(zookeeper, tn)
      var blist: mutable.HashSet[HolodeskBlockId] = null
      bmMap.get(bmId) match {
        case Some(existing) =>
          blist = existing
        case None =>
          blist = mutable.HashSet.empty[HolodeskBlockId]
          bmMap.put(bmId, blist)
      }
      blocks.foreach(b => {
        // A HashSet keeps the element it already holds when an equal one is added, so removing
        // first makes the incoming block id the stored instance.
        if (blist.contains(b.blockId)) {
          blist.remove(b.blockId)
        }
        blist.add(b.blockId)
      })
      bmMap.put(bmId, blist)

      if (lockToken != null && ZKUtils.isWLockOwner(zookeeper, tableName, lockToken)) {
        ZKUtils.updateBlockMeta(zookeeper, tn, lockToken, bmMap)
      } else {
        acquireWLock(tableName.toLowerCase)
        lockToken = lockMap.get(tableName.toLowerCase)
        // Throws if the lock still cannot be obtained, so the merged map is never written without
        // a token.
        if (lockToken == null) {
          throw new HolodeskException(s"No lock found for table $tableName")
        } else {
          ZKUtils.updateBlockMeta(zookeeper, tn, lockToken, bmMap)
        }
      }
    })
  }

  /**
   * (Engine use method)
   * delete the block id from table blocks
   * @param tableName the table name of which to delete the blocks, case-insensitive
   * @param bmId which blockManager to remove
   * @param blocks which blocks to be removed by blockManager
   */
  override def deleteBlocks(tableName: String, bmId: BlockManagerId, blocks: Seq[HolodeskBlockInfo]) {
    blockThreadLocker.synchronized({
      // As in updateBlockIds, the write lock is taken before the block meta is read.
      acquireWLock(tableName.toLowerCase)
      var lockToken = lockMap.get(tableName.toLowerCase)
      // read data into hashList
      val tn = tableName.toLowerCase
      val bmMap = ZKUtils.readBlockMeta(zookeeper, tn)
      var blist: mutable.HashSet[HolodeskBlockId] = null
      bmMap.get(bmId) match {
        case Some(existing) =>
          blist = existing
        // An unknown bmId still gets an empty set written back, leaving an entry with no blocks.
        case None =>
          blist = mutable.HashSet.empty[HolodeskBlockId]
          bmMap.put(bmId, blist)
      }
      // Ids not present are ignored: with {a, b, c} stored and {b, d} passed, {a, c} is written.
      blocks.foreach(b => {
        if (blist.contains(b.blockId)) {
          blist.remove(b.blockId)
        }
      })
      bmMap.put(bmId, blist)

      if (lockToken != null && ZKUtils.isWLockOwner(zookeeper, tableName, lockToken)) {
        ZKUtils.updateBlockMeta(zookeeper, tn, lockToken, bmMap)
      } else {
        acquireWLock(tableName.toLowerCase)
        lockToken = lockMap.get(tableName.toLowerCase)
        if (lockToken == null) {
          throw new HolodeskException(s"No lock found for table $tableName")
        } else {
          ZKUtils.updateBlockMeta(zookeeper, tn, lockToken, bmMap)
        }
      }
    })
  }

  /**
   * (Engine use method)
   * get block locations inside HolodeskBlockManager
   * @param tableName the table name in which to find the blocks, case-insensitive
   * @return map indicate the relationship between holodesk block id and blockManagerId
   */
  override def getTableBlockIndex(tableName: String): mutable.HashMap[BlockManagerId, mutable.HashSet[HolodeskBlockId]] = {
    ZKUtils.readBlockMeta(zookeeper, tableName.toLowerCase)
  }

  private def dropTableBlock(tableName: String): Unit = {
    val tn = tableName.toLowerCase
    val blockList = getTableBlockIndex(tn)
    // Only executes when a block index exists for the table.
    if (blockList != null) {
      HolodeskBlockManager.getHolodeskBlockManagerMaster().removeBlocksWithLocation(
        blockList.toArray.map(r => (r._1, r._2.toSeq)))
    }
  }

  /**
   * (Engine use method)
   * Drop table in global meta, this will destroy all data and data meta.
   * @param tableName the name of the table
   */
  override def dropTable(tableName: String) {
    val table = ZKUtils.getTable(zookeeper, tableName)
    // A missing table is only logged, not treated as an error.
    if (table == null) {
      log.warn("Can't drop table %s".format(tableName))
    } else {
      acquireWLock(tableName.toLowerCase)
      var lockToken = lockMap.get(tableName.toLowerCase)
      if (lockToken == null) {
        acquireWLock(tableName.toLowerCase)
        lockToken = lockMap.get(tableName.toLowerCase)
        if (lockToken == null) {
          throw new HolodeskException(s"No lock found for table $tableName")
        }
      }
      try {
        // Clean up zookeeper data and metadata, and the cached blocks on executors
        ZKUtils.cleanupTable(zookeeper, tableName.toLowerCase, lockToken, dropTableBlock)
        if (table != null && table.isCheckPointed()) {
          // Clean up checkpoints if exists
          val cfs = FSUtils.getFileSystem(null)
          cfs.delete(new Path(table.getCheckPointPath()), true)
        }
      } finally {
        // Reached even if the cleanup or the checkpoint delete throws, so no lock stays held.
        freeWLock(tableName.toLowerCase)
      }
    }
  }

  /**
   * Write some private information for specific holodesk component
   * @param tableName the table name which the information belong to
   * @param node the node name where to write the additional information
   * @param data the data byte array
   * @param contentChangedCallback the data observer for the node
   */
  override def writeAdditionInfo(tableName: String, node: String, data: Array[Byte],
                        contentChangedCallback: (Array[Byte]) => Unit): Unit = {
    // Additional info lives under /holodesk/<lowercased table>/<node>, so it is keyed
    // case-insensitively like the table.
    ZKUtils.setNodeValue(zookeeper, "/holodesk/%s/%s".format(tableName.toLowerCase, node),
      data, contentChangedCallback)
  }

  /**
   * read some private information for specific holodesk component
   * @param tableName the table name which the information belong to
   * @param node the node name where to write the additional information
   * @param contentChangedCallback the data observer for the node
   * @return a byte array of the data which stored
   */
  override def readAdditionInfo(tableName: String, node: String,
                       contentChangedCallback: (Array[Byte]) => Unit): Array[Byte] = {
    ZKUtils.getNodeValue(zookeeper, "/holodesk/%s/%s".format(tableName.toLowerCase, node),
      contentChangedCallback)
  }

  /**
   * remove some private information for specific holodesk component
   * @param tableName the table name which the information belong to
   * @param node the node name where to write the additional information
   */
  override def deleteAdditionInfo(tableName: String, node: String): Unit = {
    ZKUtils.deleteNode(zookeeper, "/holodesk/%s/%s".format(tableName.toLowerCase, node))
  }

  override def isTableExists(tableName: String): Boolean = {
    ZKUtils.isTableExists(zookeeper, tableName)
  }

  /**
   * (Engine use method)
   * Update table information in meta, can be used for update checkpoints.
   * @param table table identity
   */
  override def updateTable(table: Table): Boolean = {
    val tableName = table.name
    var lockToken = lockMap.get(tableName.toLowerCase)
    if (lockToken == null || !ZKUtils.isWLockOwner(zookeeper, tableName, lockToken)) {
      acquireWLock(tableName.toLowerCase)
      lockToken = lockMap.get(tableName.toLowerCase)
    }
    // Returns false rather than throwing when the write lock cannot be obtained.
    if (lockToken == null) {
      false
    } else {
      ZKUtils.putTable(zookeeper, table, lockToken)
    }
  }

  /**
   * Free the write lock for specific table.
   * @param table the table to operate.
   */
  override def freeWriteLock(table: Table) {
    val lockToken: String = lockMap.get(table.name.toLowerCase)
    if (lockToken != null) {
      // Unlike freeWLock, the token stays in lockMap; acquireWLock rechecks ownership, so a stale
      // token there gets replaced or dropped on the next acquire.
      ZKUtils.releaseWLock(zookeeper, table.name, lockToken)
    }
  }

}
