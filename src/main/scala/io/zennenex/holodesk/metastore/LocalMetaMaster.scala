package io.zennenex.holodesk.metastore

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common.{Column, Cube, Table}
import io.zennenex.holodesk.utils.FSUtils
import org.apache.hadoop.fs.Path
import org.apache.spark.storage.{BlockId, HolodeskBlockManager, BlockManagerId, HolodeskBlockId}

import scala.collection.mutable

/**
 * Holds table definitions, block locations per table and location, and addition info in memory
 * only; table keys are lowercased.
 */
class LocalMetaMaster extends HolodeskMetaMaster {

  val tableMap = new mutable.HashMap[String, Table]
  val tableBlockMap = new mutable.HashMap[String, mutable.HashMap[BlockManagerId, mutable.HashSet[HolodeskBlockId]]]
  val tableAdditionInfoMap = new mutable.HashMap[String, Array[Byte]]

  override def listTable(): Array[Table] = tableMap.values.toArray

  /**
    * If the table exists, return the table, otherwise create the table
    *
    * @param createTable If to create a table or get a table
    */
  override def createOrGetTable(tableName: String,
                                column: Array[Column] = Array[Column](),
                                windowLength: Long,
                                windowTimeout: Long,
                                cube: Cube = null,
                                createTable: Boolean = false): Table = {
    // Lookup and insert happen under one lock, so concurrent callers for the same name get the
    // same Table instance.
    tableMap.synchronized {
      val tn = tableName.toLowerCase
      tableMap.get(tn) match {
        case Some(t) => t
        case None =>
          // With createTable false, a missing table throws instead of being created.
          if (createTable) {
            val t = new Table(name = tn,
              columns = column,
              metaType = HolodeskMeta.LocalMeta,
              timeWindow = windowLength,
              windowTimeout = windowTimeout,
              cube = cube)
            tableMap.put(tn, t)
            t
          } else {
            throw new HolodeskException("Table %s not found".format(tableName))
          }
      }
    }
  }

  override def getTableBlockIndex(tableName: String): scala.collection.mutable.HashMap[BlockManagerId, scala.collection.mutable.HashSet[HolodeskBlockId]] = {
    tableBlockMap.getOrElse(
      tableName.toLowerCase, throw new HolodeskException("Can't find table " + tableName)
    )
  }

  /**
    * Delete the table with specified name
    * @param tableName delete target table name
    */
  override def dropTable(tableName: String): Unit = {
    val tn = tableName.toLowerCase
    val table = tableMap.synchronized { tableMap.remove(tn).orNull }
    // Only a block index that exists has blocks to remove. The maps are updated under their locks,
    // but block removal and checkpoint deletion run after they are released.
    val r = tableBlockMap.synchronized {
      if (tableBlockMap.get(tn).nonEmpty) {
        val m = tableBlockMap.get(tn).get
        tableBlockMap.remove(tn)
        // Converts to (location, block ids) pairs, the form removeBlocksWithLocation takes.
        m.map(m => (m._1, m._2.toSeq: Seq[BlockId])).toArray
      } else {
        null
      }
    }
    // remove all the blocks from the block manager master
    if (r != null) {
      HolodeskBlockManager.getHolodeskBlockManagerMaster.removeBlocksWithLocation(r)
    }

    if (table != null && table.isCheckPointed) {
      val p = new Path(table.getCheckPointPath)
      FSUtils.getFileSystem(null).delete(p, true)
    }
  }

  /**
    * Update current block id set on the specified (table, BlockManagerId).
    * If an old block id set exists for the same table and BlockManagerId,
    * the new and old set will be merged.
    * @param tableName table name of the updated block ids belongs to
    * @param bmId the location(BlockManagerId) of the updated block ids
    * @param blocks updated block ids
    */
  override def updateBlockIds(tableName: String, bmId: BlockManagerId, blocks: Seq[HolodeskBlockInfo]): Unit = {
    val tn = tableName.toLowerCase
    // The outer lock is held only to find or create the per-table map; the per-location set is
    // then updated under that map's own lock.
    val bmMap = tableBlockMap.synchronized {
      tableBlockMap.get(tn) match {
        case Some(map2) => map2
        case None =>
          val hm = new mutable.HashMap[BlockManagerId, mutable.HashSet[HolodeskBlockId]]
          tableBlockMap.put(tn, hm)
          hm
      }
    }
    bmMap.synchronized {
      val blist = bmMap.get(bmId) match {
        case Some(existing) => existing
        case None =>
          val bl = mutable.HashSet[HolodeskBlockId]()
          bmMap.put(bmId, bl)
          bl
      }
      blocks.foreach(b => {
        // Removing before adding replaces the stored id with the one just reported, even when the
        // two are equal.
        if (blist.contains(b.blockId)) {
          blist.remove(b.blockId)
        }
        blist.add(b.blockId)
      })

      // Timed-out blocks are dropped from the index and removed at this location while the same
      // lock is held. A null result means none timed out.
      val timeoutBlocks = getTimeOutBlocks(tableName, blocks)

      if (timeoutBlocks != null) {
        timeoutBlocks.foreach(tb => blist.remove(tb.blockId))
        HolodeskBlockManager.getHolodeskBlockManagerMaster.removeBlocksWithLocation(
          Array((bmId, timeoutBlocks.map(b => b.blockId).toSeq))
        )
      }
    }
  }

  /**
    * Delete current block id set on the specified (table, BlockManagerId).
    * @param tableName table name of the deleted block ids belongs to
    * @param bmId the location(BlockManagerId) of the deleted block ids
    * @param blocks deleted block ids
    */
  override def deleteBlocks(tableName: String, bmId: BlockManagerId, blocks: Seq[HolodeskBlockInfo]): Unit = {
    val tn = tableName.toLowerCase
    // Like updateBlockIds, this creates empty entries for an unknown table or location instead of
    // failing.
    val bmMap = tableBlockMap.synchronized {
      tableBlockMap.get(tn) match {
        case Some(map2) => map2
        case None =>
          val hm = new mutable.HashMap[BlockManagerId, mutable.HashSet[HolodeskBlockId]]
          tableBlockMap.put(tn, hm)
          hm
      }
    }
    bmMap.synchronized {
      val blist = bmMap.get(bmId) match {
        case Some(existing) => existing
        case None =>
          val bl = mutable.HashSet[HolodeskBlockId]()
          bmMap.put(bmId, bl)
          bl
      }
      blocks.foreach(b => {
        if (blist.contains(b.blockId)) {
          blist.remove(b.blockId)
        }
      })
    }
  }

  /**
   * Example: ("Orders", "n1") gives "orders.n1". Only the table name is lowercased; node is kept
   * as given.
   */
  private def makeTableKey(tableName: String, node: String): String = tableName.toLowerCase + "." + node

  /**
    * Store additional info of the corresponding table in memory
    *
    * @param tableName table name of the additional info belongs to
    * @param node identifier of the addition info
    * @param data the serialized data
    */
  override def writeAdditionInfo(tableName: String, node: String, data: Array[Byte],
                                 contentChangedHandler: (Array[Byte]) => Unit): Unit = {
    tableAdditionInfoMap.synchronized { tableAdditionInfoMap.put(makeTableKey(tableName, node), data) }
  }

  /**
    * Delete the specified addition info
    * @param tableName table name of the additional info belongs to
    * @param node identifier of the addition info
    */
  override def deleteAdditionInfo(tableName: String, node: String): Unit =
    tableAdditionInfoMap.synchronized { tableAdditionInfoMap.remove(makeTableKey(tableName, node)) }

  override def isTableExists(tableName: String): Boolean = tableMap.contains(tableName.toLowerCase)

  override def updateTable(table: Table): Boolean = true

  override def freeWriteLock(table: Table): Unit = {}

  override def readAdditionInfo(tableName: String, node: String,
                                contentChangedHandler: (Array[Byte]) => Unit): Array[Byte] = {
    // Returns null when nothing is stored for this table and node.
    tableAdditionInfoMap.synchronized { tableAdditionInfoMap.get(makeTableKey(tableName, node)).orNull }
  }
}
