/*
 * Keeps Holodesk table metadata and block locations in ZooKeeper, one subtree per lower-cased
 * table name under the root. The blocks node holds one child per host name or docker id, encoded
 * as block-id records. Delta children are named by encoded block-manager/block pairs, and each
 * wlock child is one lock token. Writers call acquireWLock for a token, which sweeps stale locks,
 * adds a lock node and installs a delta watcher. putTable, updateBlockMeta, removeBlockFromMeta,
 * cleanupTable and delta merging first check isWLockOwner against that token. readBlockMeta maps
 * host nodes back to live block managers and subtracts pending deletions.
 */
package io.zennenex.holodesk.utils

import java.io.{DataOutputStream, ObjectInputStream, ObjectOutputStream}
import java.util
import java.util.UUID

import io.zennenex.holodesk.common.Table
import io.zennenex.holodesk.metastore._
import io.zennenex.holodesk.HolodeskException
import it.unimi.dsi.fastutil.io.{FastByteArrayInputStream, FastByteArrayOutputStream}
import org.apache.hadoop.io.BytesWritable
import org.apache.spark.{Logging, SparkEnv}
import org.apache.spark.storage.{HolodeskBlockId, BlockManagerId, HolodeskBlockManager}
import org.apache.zookeeper.Watcher.Event.EventType
import org.apache.zookeeper._
import org.apache.zookeeper.data.Stat

import scala.collection.mutable.{HashMap, HashSet}
import scala.collection.JavaConverters._

/**
  *
  * Node layout:
  * /holodesk -- holodesk root node
  *    |
  *    |table1
  *    |         \
  *    |         blocks -- info of the block in table1
  *    |         \
  *    |         wlock-- write lock of the table1
  *    |
  *    |table2...
  */
object ZKUtils extends Logging {

  val HolodeskNodeName = "/holodesk"

  /**
   * Set after the root child watcher is registered, so later initHolodesk calls register no
   * further one.
   */
  var isInitHolodeskTableWatcher = false

  /**
   * The watcher receives the value this var holds when it is built, so the setter must run before
   * the first initHolodesk to reach it.
   */
  var holodeskTableWatcherCallBack: java.util.List[String] => Unit = _

  val inDocker = BlockManagerId.isBlockManagerInDocker

  def setHolodeskTableWatcherCallBack(callBack: java.util.List[String] => Unit) =
    holodeskTableWatcherCallBack = callBack

  /**
   * Creates the root if absent and arms the table watcher once; any throwable is logged and turns
   * into false, so callers test the result rather than catch.
   */
  def initHolodesk(zk: ZKWrapper) : Boolean = {

    try {
      if (zk.exists(HolodeskNodeName, false) == null) {
        log.debug("Create holodesk root node")
        zk.create(HolodeskNodeName, new Array[Byte](0), ZooDefs.Ids.OPEN_ACL_UNSAFE,
          CreateMode.PERSISTENT)
      }

      if (!isInitHolodeskTableWatcher) {
        zk.getChildren(HolodeskNodeName,
          new HolodeskTableWatcher(zk, HolodeskNodeName, holodeskTableWatcherCallBack))
        isInitHolodeskTableWatcher = true
      }
    } catch {
      case e: Throwable => e.printStackTrace()
        log.error(e.getStackTraceString)
        return false
    }
    true
  }

  /**
   * Creates the table, blocks and delta nodes when missing; the wlock root is created by
   * acquireWLock, and blocks/deleted by removeBlockFromMeta.
   */
  def initHolodeskTable(zk: ZKWrapper, tableName: String): Boolean = {
    try {
      if (initHolodesk(zk)) {
        val tableNode = getTableNodename(tableName)
        if (zk.exists(tableNode, false) == null) {
          zk.create(tableNode, new Array[Byte](0), ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.PERSISTENT)
        }

        val tableBlockNode = getTableBlockNodename(tableName)
        if (zk.exists(tableBlockNode, false) == null) {
          zk.create(tableBlockNode, new Array[Byte](0), ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.PERSISTENT)
        }

        val tableDeltaBlockNode = getTableDeltaNodename(tableName)
        if (zk.exists(tableDeltaBlockNode, false) == null) {
          zk.create(tableDeltaBlockNode, new Array[Byte](0), ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.PERSISTENT)
        }
      } else {
        return false
      }
    } catch {
      case e: Throwable => e.printStackTrace()
        log.error(e.getStackTraceString)
        return false
    }
    true
  }

  /**
   * Big-endian eight-byte millisecond stamp, the layout DataOutputStream.writeLong uses; for 258
   * ms the bytes are 0,0,0,0,0,0,1,2.
   */
  def currentTimeStamp(): Array[Byte] = {
    val b = new Array[Byte](8)
    val l = System.currentTimeMillis()
    b(0) = (l >> 56).toByte
    b(1) = (l >> 48).toByte
    b(2) = (l >> 40).toByte
    b(3) = (l >> 32).toByte
    b(4) = (l >> 24).toByte
    b(5) = (l >> 16).toByte
    b(6) = (l >> 8).toByte
    b(7) = (l).toByte
    b
  }

  /**
   * Masking each byte with 255 stops sign extension, so byte -1 adds 0xFF rather than all ones;
   * arrays shorter than eight bytes throw.
   */
  def getTimeStamp(b: Array[Byte]): Long = {
    ((b(0) & 255).toLong << 56) | ((b(1) & 255).toLong << 48) | ((b(2) & 255).toLong << 40) |
      ((b(3) & 255).toLong << 32) | ((b(4) & 255).toLong << 24) | ((b(5) & 255).toLong << 16) |
      ((b(6) & 255).toLong << 8) | (b(7) & 255).toLong
  }

  /**
   * Lower-casing makes "Sales" and "sales" share one node.
   */
  def getTableNodename(tableName: String): String = HolodeskNodeName + "/" + tableName.toLowerCase

  def getTableBlockDeleteNodename(tableName: String) =
    HolodeskNodeName + "/" + tableName.toLowerCase + "/blocks/deleted"

  def getTableBlockNodename(tableName: String): String =
    HolodeskNodeName + "/" + tableName.toLowerCase + "/blocks"

  def getTableDeltaNodename(tableName: String): String =
    HolodeskNodeName + "/" + tableName.toLowerCase + "/delta"

  def getTableWLockRootNodeName(tableName: String): String =
    getTableNodename(tableName) + "/" + "wlock"

  def getTableWLockerNodename(tableName: String, token: String): String =
    getTableNodename(tableName) + "/" + "wlock" + "/" + token

  // this method assume caller has the privilege to free the timeout lock
  def freeTimeoutLock(zk : ZKWrapper, tableName: String, timeout: Long = Locker.Timeout * 3):
  Unit = {
    try {
      val lockNode = getTableWLockRootNodeName(tableName)
      val node = zk.getChildren(lockNode, false)
      node.asScala.foreach(n => {
        var retry = 0L
        var freeLock = false
        val lockPath = lockNode + "/" + n
        while (retry < 3 && !freeLock) {
          retry += 1
          val t = ZKUtils.getTimeStamp(zk.getData(lockNode + "/" + n, false, null))
          val tout = System.currentTimeMillis() - t;
          if (tout > timeout) {
            log.info("Free timeout lock %s, which has been created %s(ms) ago.".format(
              n, tout.toString))
            val locker: WLocker = Locker.getLocker(zk)
            locker.removeNode(lockPath)
            freeLock = true
          } else {
            Thread.sleep(Locker.Timeout)
          }
        }
      })
    } catch {
      case _: Throwable => Unit
    }
  }

  /**
   * Inverse of encodingBMTuple: "e1,0,h,7000,7001|t,5,2,0,10,3,9" yields executor e1, docker 0,
   * host h, ports 7000/7001 and a block of table t with endTime 9. No field may contain ',' or
   * '|'.
   */
  def decodeBMTuple(data: String): (BlockManagerId, HolodeskBlockId) = {
    val array = data.split('|')
    val bmIdStrs = array(0).split(",")
    val blockIdStrs = array(1).split(",")
    val bmId = BlockManagerId(bmIdStrs(0), bmIdStrs(1).toInt, bmIdStrs(2), bmIdStrs(3).toInt,
      bmIdStrs(4).toInt)
    val blockId = new HolodeskBlockId(blockIdStrs(0), blockIdStrs(1).toLong, blockIdStrs(2).toInt,
      blockIdStrs(3).toInt, blockIdStrs(4).toInt, blockIdStrs(5).toInt, blockIdStrs(6).toLong)
    (bmId, blockId)
  }

  /**
   * mergeDeltaBlock decodes delta child names with decodeBMTuple, so those names must follow this
   * field order.
   */
  def encodingBMTuple(bmId: BlockManagerId, blockId: HolodeskBlockId) = {
    val sb = new java.lang.StringBuffer()
    sb.append(bmId.executorId).append(",")
      .append(bmId.dockerId).append(",")
      .append(bmId.host).append(",")
      .append(bmId.port).append(",")
      .append(bmId.nettyPort).append("|")
      .append(blockId.tableName).append(",")
      .append(blockId.millsTime).append(",")
      .append(blockId.blockManagerId).append(",")
      .append(blockId.start).append(",")
      .append(blockId.length).append(",")
      .append(blockId.blockNum).append(",")
      .append(blockId.endTime)
    sb.toString
  }

  /**
   * ZooKeeper watches fire once, so process re-arms itself before merging. A children change
   * passes the current list; other events, or a failed listing, pass null, which only renews the
   * watch.
   */
  class DeltaBlockPathWatcher(zk: ZKWrapper, tableName: String, lockStr: String) extends Watcher {
    val deltaPath = getTableDeltaNodename(tableName)
    /**
     * mergeDeltaBlock compares this token to decide whether the registered watcher must be
     * replaced.
     */
    val lock = lockStr
    override def process(event: WatchedEvent): Unit = {
      if (zk.exists(deltaPath, false) != null) {
        zk.getChildren(deltaPath, this)
      }
      if (Watcher.Event.EventType.NodeChildrenChanged == event.getType) {
        val children =
          try {
            zk.getChildren(deltaPath, false)
          } catch {
            case _: Throwable => null
          }
        ZKUtils.mergeDeltaBlock(zk, tableName, lock, children)
      } else {
        ZKUtils.mergeDeltaBlock(zk, tableName, lock, null)
      }
    }
  }

  /**
   * Keys are table names as passed in, not lower-cased; reads and writes go through the object
   * lock.
   */
  val tableDeltaBlockWatchers = new HashMap[String, DeltaBlockPathWatcher]

  /**
   * Replaces any earlier watcher; if an old one still fires, its stale token fails isWLockOwner
   * once that lock node is gone, so it merges nothing.
   */
  private def initTableDeltaBlockWatcher(zk: ZKWrapper, tableName: String, lock: String) = synchronized {
    val deltaBlockWatcher = new DeltaBlockPathWatcher(zk, tableName, lock)
    tableDeltaBlockWatchers(tableName) = deltaBlockWatcher
    deltaBlockWatcher
  }

  /**
   * Only the token's lock owner merges. It makes sure the watcher for this token is registered,
   * consumes the listed delta nodes into global block meta, and re-arms the watch.
   */
  private def mergeDeltaBlock(zk: ZKWrapper, tableName: String, lock: String,
                              nodeList: util.List[String]) : Unit = {
    if (!isWLockOwner(zk, tableName, lock)) {
      return
    }

    var tableDeltaBlockWatcherOption = synchronized { tableDeltaBlockWatchers.get(tableName) }
    if (!tableDeltaBlockWatcherOption.isDefined || !tableDeltaBlockWatcherOption.get.lock.equals(lock)) {
      tableDeltaBlockWatcherOption = Some(initTableDeltaBlockWatcher(zk, tableName, lock))
    }

    val tableDeltaBlockWatcher = tableDeltaBlockWatcherOption.get

    val deltaPath = getTableDeltaNodename(tableName)

    // remove processed delta blocks
    if (nodeList != null) {
      // One multi removes all listed children atomically, version -1 matching any version; if it
      // throws, nothing below runs.
      zk.multi(nodeList.asScala.map {node => Op.delete(deltaPath + "/" + node, -1) })

      // Groups decoded entries by block manager, collapsing ids equal under HolodeskBlockId's
      // equality into the longest. A put keeps the first key, so the kept id is the value.
      val distinctMap = new HashMap[BlockManagerId, HashMap[HolodeskBlockId, HolodeskBlockId]]
       nodeList.asScala.foreach{node => {
        val res = decodeBMTuple(node);
         distinctMap.get(res._1) match {
           case Some(x) => x.get(res._2) match {
             case Some(b) => {
               // Lengths 10 then 25 leave the 25 id stored; 25 then 10 keeps 25.
               if (b.length < res._2.length) {
                 x.put(res._2, res._2)
               }
             }
             case None => x.put(res._2, res._2)
           }
           case None => {
             val x = new HashMap[HolodeskBlockId, HolodeskBlockId]()
             x += res._2 -> res._2
             distinctMap.put(res._1, x)
           }
         }
      }
      }

      // Sets are built from the kept values, since a value can differ from its key.
      val map = new HashMap[BlockManagerId, HashSet[HolodeskBlockId]]
      distinctMap.foreach{res => {
        var blockSet = new HashSet[HolodeskBlockId]()
        res._2.foreach(f => blockSet.add(f._2))
        map.put(res._1, blockSet)
      }}

      // update block meta here
      val globalMetaMaster = HolodeskMeta.getHolodeskMetaMaster(HolodeskMeta.GlobalMeta)
      // One updateBlockIds call per block manager, carrying its deduplicated ids.
      map.foreach(kv =>
        globalMetaMaster.updateBlockIds(tableName, kv._1,
          kv._2.map(blockId => new HolodeskBlockInfo(blockId, null)).toSeq))
    }

    // renew watch
    if (zk.exists(deltaPath, false) != null) {
      // Re-arms with the registered watcher, since the previous watch was used up.
      zk.getChildren(deltaPath, tableDeltaBlockWatcher)
    }

  }

  // return lock token if get lock
  def acquireWLock(zk : ZKWrapper, tableName: String, checkTimeoutLock: Boolean = true,
                   holdLock: Boolean = false): Option[String] = {

    if (!initHolodesk(zk)) {
      return None
    }

    try {
      if (checkTimeoutLock) {
        freeTimeoutLock(zk, tableName)
      }

      val token = UUID.randomUUID().toString

      val lockRootNode = getTableWLockRootNodeName(tableName)
      val lockNode = getTableWLockerNodename(tableName, token)

      val stats = zk.exists(lockRootNode, false)
      // A missing lock root means the table was never set up; if a concurrent caller creates it
      // first, create throws and the catch returns None.
      if (stats == null || stats.getNumChildren == 0) {

        if (stats == null) {
          initHolodeskTable(zk, tableName)
          zk.create(lockRootNode, Array[Byte](), ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.PERSISTENT)
        }

        val locker: WLocker = Locker.getLocker(zk)
        locker.addNode(lockNode, holdLock)
        // Another acquirer may have passed the check above at the same time: only a lone lock node
        // holds the lock, else this one is removed again.
        if (zk.getChildren(lockRootNode, false).size() > 1) {
          locker.removeNode(lockNode)
          return None
        }

        // merge delta
        mergeDeltaBlock(zk, tableName, token, null)

        Option(token)
      } else {
        return None
      }
    } catch {
      case e: Throwable => e.printStackTrace()
        log.error(e.getStackTraceString)
        return None
    }
  }

  /**
   * Does nothing when the token's node is absent, so releasing twice is harmless.
   */
  def releaseWLock(zk : ZKWrapper, tableName: String, token: String): Unit = {
    if (isWLockOwner(zk, tableName, token)) {
      val lockNode = getTableWLockerNodename(tableName, token)
      log.info("Release wlock for table %s.".format(tableName))
      val locker: WLocker = Locker.getLocker(zk)
      locker.removeNode(lockNode)
    }
  }

  /**
   * True when the token's node exists, without checking that it is the only lock child; ZooKeeper
   * errors give false.
   */
  def isWLockOwner(zk: ZKWrapper, tableName: String, token: String) : Boolean = {
    try {
      val lockNode = getTableWLockerNodename(tableName, token)
      val stats: Stat = zk.exists(lockNode, false)

      if (stats == null) {
        return false
      } else {
        return true
      }

    } catch {
      case e: Throwable => log.error(e.getStackTraceString)
        return false
    }
  }

  /**
   * Deletes depth-first because ZooKeeper refuses to delete a node that has children; errors reach
   * the caller.
   */
  private[holodesk] def deleteAll(zk: ZKWrapper, path: String) : Unit = {
    val c = zk.getChildren(path, false)
    if (c != null && c.size() > 0) {
      c.asScala.foreach(n => {
        deleteAll(zk, path + "/" + n)
      })
    }
    zk.delete(path, -1)
  }

  /**
   * Runs the handler, releases the lock, then removes the whole table subtree; returns false
   * without changes when setup fails or the token doesn't own the lock.
   */
  def cleanupTable(zk: ZKWrapper, tableName: String, token: String,
                   blockDeleteHandler: String => Unit = null) : Boolean = {
    if (initHolodeskTable(zk, tableName) && isWLockOwner(zk, tableName, token)) {
      if (blockDeleteHandler != null) {
        blockDeleteHandler(tableName)
      }
      releaseWLock(zk, tableName, token)
      deleteAll(zk, getTableNodename(tableName))
    } else {
      return false
    }
    true
  }

  def isTableExists(zk: ZKWrapper, tableName: String): Boolean = {
    if (!initHolodesk(zk)) {
      throw  new HolodeskException("Can't init ZKWrapper connection.")
    }

    // A table node made by initHolodeskTable holds empty bytes until putTable writes it, so empty
    // data counts as absent.
    if (zk.exists(getTableNodename(tableName), false) == null ||
      zk.getData(getTableNodename(tableName), false, null).length == 0) {
      return false
    } else {
      return true
    }
  }

  def table2Binary(table: Table) : BytesWritable = {
    val fbo = new FastByteArrayOutputStream()
    var oos = new ObjectOutputStream(fbo)
    table.writeExternal(oos)
    oos.flush()
    // Wraps the stream's backing array with the written length, so unused capacity beyond it is
    // excluded.
    new BytesWritable(fbo.array, fbo.length)
  }

  def binary2Table(array: Array[Byte]) : Table = {
    val fbi = new FastByteArrayInputStream(array)
    // ObjectInputStream reads a stream header on construction, so empty bytes throw EOFException
    // here.
    var ooi = new ObjectInputStream(fbi)
    val t = new Table
    t.readExternal(ooi)
    t
  }

  // metadata ops
  def putTable(zk: ZKWrapper, table: Table, lock: String) : Boolean = {
    val tableNode = getTableNodename(table.name)
    val data = ZKUtils.table2Binary(table)

    if (isWLockOwner(zk, table.name, lock)) {
      zk.setData(tableNode, data.copyBytes(), -1)
      true
    } else {
      false
    }
  }

  def listTables(zk: ZKWrapper) : Array[Table] = {
    try {
      // Treats every root child as a table; one failed read returns an empty array, not a partial
      // list.
      zk.getChildren(HolodeskNodeName, false).asScala.map(table =>
        getTable(zk, table)).toArray
    } catch {
      case e: Throwable => Array[Table]()
    }
  }

  def getTable(zk: ZKWrapper, tableName: String): Table = {
    val tableNode = getTableNodename(tableName)
    ZKUtils.binary2Table(zk.getData(tableNode, false, null))
  }

  // block meta ops
  private def encodeHolodeskBlock(blocks: Iterator[HolodeskBlockId]) : Array[Byte] = {
    val buffer = new FastByteArrayOutputStream
    val out = new DataOutputStream(buffer)

    out.writeInt(HolodeskBlockReader.HOLODESK_MAGIC_NUMBER)

    blocks.foreach{blockId => {
      out.writeLong(blockId.millsTime)
      out.writeInt(blockId.blockManagerId)
      out.writeInt(blockId.start)
      out.writeInt(blockId.length)
      out.writeInt(blockId.blockNum)
      out.writeLong(blockId.endTime)
    }}

    out.flush()
    // Trim shrinks the backing array to the written length, so array returns exactly those bytes.
    buffer.trim()
    buffer.array
  }

  private def decodeHolodeskBlock(tableName: String, data: Array[Byte])
  : HashSet[HolodeskBlockId] = {
    HolodeskBlockReader.read(tableName, data)
  }

  // blocks whose block manager isn't found are returned under an invalid block manager id
  def readBlockMeta(zk: ZKWrapper, tableName: String)
  : HashMap[BlockManagerId, HashSet[HolodeskBlockId]] = {

    val tableBlockNode = getTableBlockNodename(tableName)
    val map = new HashMap[BlockManagerId, HashSet[HolodeskBlockId]]

    if (zk.exists(tableBlockNode, false) == null) {
      return map
    } else {
      val table = getTable(zk, tableName)
      val currTime = System.currentTimeMillis()
      val allBlockManagers = SparkEnv.get.blockManager.master.getAllBlockManagers
      val blockNodes = zk.getChildren(tableBlockNode, false)
      blockNodes.asScala.foreach( hostNode => {
        val hostId = hostNode.split('/').last
        // Keeps a block when the window is off, it has no end time, or its end lies within the
        // window: with window 60000 at 1,000,000, an end time of 930,000 is 70,000 old and
        // dropped.
        val blockSet = decodeHolodeskBlock(tableName,
          zk.getData(tableBlockNode + "/" + hostNode, false, null)).
          filter(blockId => table.getWindow <= 0 || blockId.endTime <= 0 ||
            currTime - blockId.endTime <= table.getWindow)

        // block manager not found, set it invalid
        val validBms = allBlockManagers.filter(bm => {
          if (bm.isBlockManagerInDocker) {
            // Docker block managers compare the node name as a number, so a non-numeric name
            // throws NumberFormatException.
            bm.dockerId == hostId.toInt
          } else {
            bm.host.equalsIgnoreCase(hostId)
          }
        })

        val bms = if (validBms.length == 0) {
          Array(BlockManagerId.createInvalidBlockManagerId)
        } else {
          validBms
        }

        // The same set instance goes under every matching block manager; the invalid one gathers
        // the blocks of every host that has no block manager.
        bms.foreach(bm =>
          if (bm.isInvalidBlockManagerId && map.contains(bm)) map(bm) ++= blockSet else map += bm -> blockSet
        )
      })
    }

    // A deletion recorded in blocks/deleted is applied at read time even before
    // removeBlockFromMeta has rewritten the host nodes.
    val tableBlockDeletedNode = getTableBlockDeleteNodename(tableName)
    if (zk.exists(tableBlockDeletedNode, false) != null) {
      val deletedBlocks =
        decodeHolodeskBlock(tableName, zk.getData(tableBlockDeletedNode, false, null))
      deletedBlocks.foreach(holodeskBlockId =>
        map.foreach(x => x._2.remove(holodeskBlockId))
      )
    }

    map
  }

  /**
   * Throws unless the token owns the lock. Each block manager's ids are grouped by host key and
   * every touched host node is rewritten in full; hosts absent from the map keep their old
   * contents.
   */
  def updateBlockMeta(zk: ZKWrapper, tableName: String, lock: String,
                      blockManagers: HashMap[BlockManagerId, HashSet[HolodeskBlockId]])
  : Unit = {
    if (!isWLockOwner(zk, tableName, lock)) {
      throw new HolodeskException("Current block owner is not " + lock)
    }

    val table = getTable(zk, tableName)
    val tableBlockNode = getTableBlockNodename(tableName)
    val hostToBlocks = new HashMap[String, HashSet[HolodeskBlockId]]

    blockManagers foreach {kv =>
      val bmId: BlockManagerId = kv._1
      val blockIds: HashSet[HolodeskBlockId] = kv._2
      val timeoutBlocks: Set[HolodeskBlockId] =
        // With window 60000 and timeout 30000 at 1,000,000, blocks ending before 910,000 are
        // dropped, so 900,000 goes and 920,000 stays.
        if (table.getWindow >= 0 && table.getWindowTimeout >= 0) {
          val currTime = System.currentTimeMillis()
          val timeout = table.getWindow + table.getWindowTimeout
          blockIds.filter {blockId =>
            blockId.endTime > 0 && blockId.endTime < (currTime - timeout)
          }.toSet
        } else null
      // The same host key readBlockMeta matches against: docker id when in docker, else host name.
      val hostId = if (bmId.isBlockManagerInDocker) bmId.dockerId.toString else bmId.host
      val blocks = if (timeoutBlocks == null) kv._2 else kv._2.filter(b => !timeoutBlocks.contains(b))

      if (timeoutBlocks != null) {
        HolodeskBlockManager.getHolodeskBlockManagerMaster().
          removeBlocksWithLocation(Array((bmId, timeoutBlocks.toSeq)))
      }
      hostToBlocks.get(hostId) match {
        // Block managers sharing a host merge into the first set, extended in place; without a
        // timeout filter that set is the caller's own.
        case Some(existingBlocks) => existingBlocks ++= blocks
        case None => hostToBlocks.put(hostId, blocks)
      }
    }

    hostToBlocks foreach {hb =>
      val nodeName = tableBlockNode + "/" + hb._1
      val data = encodeHolodeskBlock(hb._2.iterator)
      if (zk.exists(nodeName, false) == null) {
        zk.create(nodeName, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT)
      }
      else {
        zk.setData(nodeName, data, -1)
      }
    }
  }

  /**
   * Records the ids in blocks/deleted before rewriting the host nodes, then removes that marker;
   * an existing marker means an earlier call never finished, so this one throws.
   */
  def removeBlockFromMeta(zk: ZKWrapper, tableName: String, lock: String,
                          blockIds: Set[HolodeskBlockId]) : Unit = {
    if (!isWLockOwner(zk, tableName, lock)) {
      throw new HolodeskException("Current block owner is not " + lock)
    }

    val tableBlockDeletedNode = getTableBlockDeleteNodename(tableName)
    if (zk.exists(tableBlockDeletedNode, false) != null) {
      throw new HolodeskException("Delete block last time hasn't ended.")
    }

    zk.create(tableBlockDeletedNode, encodeHolodeskBlock(blockIds.iterator),
      ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT)

    val tableBlockNode = getTableBlockNodename(tableName)
    val blockNodes = zk.getChildren(tableBlockNode, false)

    blockNodes.asScala.foreach(hostNode => {
      val hostNodeFullPath = tableBlockNode + "/" + hostNode
      val blockSet = decodeHolodeskBlock(tableName, zk.getData(hostNodeFullPath, false, null))
        .filter(!blockIds.contains(_))
      zk.setData(hostNodeFullPath, encodeHolodeskBlock(blockSet.iterator), -1)
    })

    zk.delete(tableBlockDeletedNode, -1)
  }

  /**
   * Creates or overwrites the node, then reads it back so a non-null callback gets a watch; the
   * read value is discarded.
   */
  def setNodeValue(zk : ZKWrapper, node: String, data: Array[Byte],
                   contentChangedCallback: Array[Byte] => Unit) : Unit = {

    if (zk.exists(node, false) == null) {
      zk.create(node, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT)
    } else {
      zk.setData(node, data, -1)
    }

    getNodeValue(zk, node, contentChangedCallback)
  }

  def deleteNode(zk : ZKWrapper, node: String) : Unit = {
    if (zk.exists(node, false) != null) {
      deleteAll(zk, node)
    }
  }

  /**
   * Without a handler this is a plain read. Otherwise the one-shot watch re-reads on a data
   * change, which arms a new watch and passes the new bytes; deletion passes null and other events
   * end the watching.
   */
  def getNodeValue(zk : ZKWrapper, node: String,
                   contentChangedHandler: Array[Byte] => Unit) : Array[Byte] = {
    if (contentChangedHandler == null) {
      zk.getData(node, false, null)
    } else {
      zk.getData(node, new Watcher {
        override def process(watchedEvent: WatchedEvent): Unit = {
          watchedEvent.getType match {
            case EventType.NodeDataChanged => contentChangedHandler(getNodeValue(zk, node, contentChangedHandler))
            case EventType.NodeDeleted => contentChangedHandler(null)
            case _ => Unit
          }
        }
      }, null)
    }
  }
}
