/*
 * Describes table and block metadata: writers get segments through HolodeskMeta, and
 * HolodeskMetaMaster keeps tables, block indexes and extra per-table data. An insert runs in two
 * calls: createInsertSession makes a Spark accumulable that gathers (BlockManagerId, blocks)
 * pairs, and closeInsertSession merges them and records them per block manager. The companion
 * object lazily builds one shared local or global instance, picked by an Int flag. It also checks
 * a table's min/max filter against query ranges.
 */
package io.zennenex.holodesk.metastore

import java.{util => ju}

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common._
import io.zennenex.holodesk.filter.FilterRanges
import io.zennenex.holodesk.storage.ds.segment.{Segment, WritableAppendOnlySegment}
import org.apache.spark.SparkContext
import org.apache.spark.storage.{BlockManagerId, HolodeskBlockId}

import scala.collection.mutable

trait HolodeskMeta {
  def getFreeIdx(table: Table): Int

  def createTableSegmentWriter(table: Table, idx: Int):
  (HolodeskBlockInfo, WritableAppendOnlySegment)

  def closeAndCreateNewSegment(table: Table, segment: Segment, idx: Int):
  (HolodeskBlockInfo, WritableAppendOnlySegment)

  def closeSegment(table: Table, segment: Segment, blockInfo: HolodeskBlockInfo, idx: Int)
}

abstract trait HolodeskMetaMaster {

  /**
   * Same accumulable type that createInsertSession returns, so its result can be passed back to
   * closeInsertSession.
   */
  type BlockIndex = org.apache.spark.Accumulable[mutable.ArrayBuffer[(BlockManagerId, Seq[HolodeskBlockInfo])], (BlockManagerId, Seq[HolodeskBlockInfo])]

  /**
   * List all tables in current metastore.
   */
  def listTable(): Array[Table]

  /**
   * Create or get a table in current metastore.
   */
  def createOrGetTable(tableName: String,
                       column: Array[Column] = Array(),
                       windowLength: Long = -1,
                       windowTimeout: Long = -1,
                       cube: Cube = null,
                       createTable: Boolean = false): Table

  /**
   * Update the table information in current metastore
   */
  def updateTable(table: Table): Boolean

  /**
   * Remove writer lock of the table
   */
  def freeWriteLock(table: Table)

  /**
   * Get the BLOCK INDEX from the metastore
   */
  def getTableBlockIndex(tableName: String): mutable.HashMap[BlockManagerId, mutable.HashSet[HolodeskBlockId]]

  /**
   * Drop a table from current metastore
   */
  def dropTable(tableName: String)

  /**
   * Append block information of the table
   */
  def updateBlockIds(tableName: String, bmId: BlockManagerId, blocks: Seq[HolodeskBlockInfo])

  /**
   * Delete block information from the table
   */
  def deleteBlocks(tableName: String, bmId: BlockManagerId, blocks: Seq[HolodeskBlockInfo])

  /**
   * Write addition information id to metastore for the table
   */
  def writeAdditionInfo(tableName: String, node: String, data: Array[Byte], contentChangedCallback: (Array[Byte]) => Unit)

  /**
   * Read addition information id from metastore for the table
   */
  def readAdditionInfo(tableName: String, node: String, contentChangedCallback: (Array[Byte]) => Unit): Array[Byte]

  /**
   * Drop addition information id from metastore for the table
   */
  def deleteAdditionInfo(tableName: String, node: String)

  /**
   * Return true if the table is exists in current metastore
   */
  def isTableExists(tableName: String): Boolean

  /**
   * Begin to insert data to the holodesk table
   */
  def createInsertSession(sc: SparkContext): org.apache.spark.Accumulable[mutable.ArrayBuffer[(BlockManagerId, Seq[HolodeskBlockInfo])], (BlockManagerId, Seq[HolodeskBlockInfo])] = {
    // Tasks add pairs to this collection, and the driver reads the combined ArrayBuffer through
    // value.
    sc.accumulableCollection(new mutable.ArrayBuffer[(BlockManagerId, Seq[HolodeskBlockInfo])]())
  }

  /**
   * Commit all inserted data of the table
   */
  def closeInsertSession(table: Table, blockIndex: BlockIndex, holodeskMetaMaster: HolodeskMetaMaster) = {
    // One block manager may appear in several accumulated entries, so their block lists are joined
    // before any write.
    val mergedBlockIndex = new mutable.HashMap[BlockManagerId, Seq[HolodeskBlockInfo]]
    // For example, (bm1,[a]), (bm2,[b]), (bm1,[c]) becomes bm1 -> [a,c] and bm2 -> [b], which
    // leads to two updateBlockIds calls.
    blockIndex.value.foreach { e =>
      mergedBlockIndex.get(e._1) match {
        case Some(x) => mergedBlockIndex.put(e._1, x ++ e._2)
        case None => mergedBlockIndex.put(e._1, e._2)
      }
    }
    mergedBlockIndex.foreach({ e =>
      // The writes go to the master that is passed in, not to this instance. The order across
      // block managers follows HashMap iteration.
      holodeskMetaMaster.updateBlockIds(table.name, e._1, e._2.toSeq)
    })
  }

  protected def getTimeOutBlocks(tableName: String, blocks: Seq[HolodeskBlockInfo]): Seq[HolodeskBlockInfo] = {
    // Calling with only the name fills in the default arguments, so createTable is false.
    val table = createOrGetTable(tableName = tableName)
    // Windowing is off when the window length or timeout is below zero (the defaults are -1). The
    // caller then gets null, not an empty Seq.
    if (table.getWindow < 0 || table.getWindowTimeout < 0) {
      null
    } else {
      val currTime = System.currentTimeMillis()
      // Example: window 60000 and timeout 30000 at now = 1000000 makes the cutoff 910000. A block
      // counts as timed out when its endTime is above 0 and below 910000. An endTime of 0 or less
      // is never selected.
      val timeout = table.getWindow + table.getWindowTimeout
      blocks.filter { block =>
        val blockId = block.blockId
        blockId.endTime > 0 && blockId.endTime < (currTime - timeout)
      }
    }
  }
}

object HolodeskMeta {
  /**
   * Flag values for the selectors below: GlobalMeta is 1 and LocalMeta is 0.
   */
  val GlobalMeta = 1 << 0
  val LocalMeta = 0 << 0

  val CubeColumnsKey = "holodesk.cube"
  val DimensionColumnsKey = "holodesk.dimension"
  val IndexedColumnsKey = "holodesk.index"
  val CheckPointKey = "holodesk.checkpoint"

  val ConstantTableName = "holodesk.tablename"
  val ConstantDatabaseName = "holodesk.databasename"

  val WindowLength = "holodesk.window.length"
  val WindowTimeout = "holodesk.window.timeout"

  val HolodeskRuntimeContextKey = "holodesk.runtime.context"

  /**
   * Volatile, so that the double-checked creation below publishes a fully built instance to other
   * threads.
   */
  @volatile private var localMetaInstance: LocalMeta = _
  @volatile private var localMetaMasterInstance: LocalMetaMaster = _
  @volatile private var globalMetaInstance: GlobalMeta = _
  @volatile private var globalMetaMasterInstance: GlobalMetaMaster = _

  def getHolodeskMeta(t: Int = LocalMeta): LocalMeta = t match {
    case LocalMeta =>
      // The first check skips the lock once an instance exists. The second check, under the lock,
      // stops two threads from both creating one.
      if (localMetaInstance == null)
        synchronized {
          if (localMetaInstance == null)
            localMetaInstance = new LocalMeta
        }
      localMetaInstance
    case GlobalMeta =>
      if (globalMetaInstance == null)
        synchronized {
          if (globalMetaInstance == null)
            globalMetaInstance = new GlobalMeta
        }
      globalMetaInstance
    // Any flag other than 0 or 1 throws.
    case _ => throw new HolodeskException("Unsupported Exception")
  }

  def getHolodeskMetaMaster(t: Int = LocalMeta, zkAddress: String = null): HolodeskMetaMaster = t match {
    case LocalMeta =>
      if (localMetaMasterInstance == null)
        synchronized {
          if (localMetaMasterInstance == null)
            localMetaMasterInstance = new LocalMetaMaster
        }
      localMetaMasterInstance
    case GlobalMeta =>
      if (globalMetaMasterInstance == null)
        // If the global master has not been built yet, a null zkAddress returns null and nothing
        // is created. Once it exists, zkAddress is ignored.
        if (zkAddress == null)
          null
        else {
          synchronized {
            if (globalMetaMasterInstance == null)
              globalMetaMasterInstance = new GlobalMetaMaster(zkAddress)
          }
          globalMetaMasterInstance
        }
      else
        globalMetaMasterInstance
    case _ => throw new HolodeskException("Unsupport Exception")
  }

  def filterHolodeskBlock(tableFilter: TableFilter,
                          orFilters: Seq[ju.HashMap[Integer, FilterRanges]]): Boolean = {
    // A missing filter or missing ranges keeps the block, so this returns true.
    if (orFilters == null || tableFilter == null)
      return true
    tableFilter.contains(orFilters)
  }
}
