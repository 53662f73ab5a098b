package io.zennenex.holodesk.metastore

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common.Table
import io.zennenex.holodesk.storage.ds.segment.{Segment, WritableAppendOnlySegment}
import org.apache.spark.storage._

import scala.collection.mutable

/**
 * Keeps split ids and reusable blocks per table in memory on this node; getFreeIdx and the writer
 * methods key tables by lowercased name.
 */
class LocalMeta extends HolodeskMeta {

  /**
   * _used holds split ids that are handed out and not yet freed, and _pool maps a split id to its
   * current block. delete drops both, while free drops only the used mark, so the block stays
   * available to the next writer of that index.
   */
  class SegmentsInfo(
                      val _used: mutable.HashSet[Int] = new mutable.HashSet[Int](),
                      val _pool: mutable.HashMap[Int, HolodeskBlockInfo] = new mutable.HashMap[Int, HolodeskBlockInfo]()) {
    private val lock: Byte = 0
    def used(k: Int): Unit = lock.synchronized { _used += k }
    def delete(k: Int): Unit = lock.synchronized { _used -= k; _pool -= k; }
    def free(k: Int): Unit = lock.synchronized { _used -= k }
    def create(k: Int, v: HolodeskBlockInfo): Unit = lock.synchronized { _pool += ((k, v)) }
    def getSegment(k: Int): Option[HolodeskBlockInfo] = lock.synchronized { _pool.get(k) }
    // take the smallest split id not in use and mark it as used
    def generatedSplitIdAndSetToUsed(): Int = lock.synchronized {
      // Returns the smallest non-negative id not in use and marks it. Example: with used {0, 1, 3}
      // it returns 2; with nothing used it returns 0.
      var id = 0
      while (_used.contains(id)) {
        id += 1
      }
      _used += id
      id
    }
  }


  protected def isGlobalMeta(): Boolean = false

  val tableSegmentReusedMap = new mutable.HashMap[String, SegmentsInfo]

  // register the handlers
  HolodeskBlockManager.getHolodeskBlockManager.setBlockRemoveHandler(holodeskBlockRemoveHandler)
  HolodeskBlockManager.getHolodeskBlockManager.setBlockAddedHandler(holodeskBlockAddedHandler)

  def holodeskBlockRemoveHandler(blockId: BlockId): Unit = {
    blockId match {
      case h: HolodeskBlockId =>
        val tableName = h.tableName
        val segmentsInfo = tableSegmentReusedMap.synchronized { tableSegmentReusedMap.get(tableName).orNull }
        // No entry once an earlier removal emptied it (or none was made here): nothing to drop.
        // The writer methods reach an entry only under the table map's lock, so its pool is changed
        // under that lock here too.
        if (segmentsInfo != null) tableSegmentReusedMap.synchronized {
          // remove blocks
          segmentsInfo._pool.filter(i => i._2.blockId == blockId).foreach(i => segmentsInfo._pool.remove(i._1))
          // check if pool is empty, pool is empty then remove the whole SegmentsInfo
          if (segmentsInfo._pool.isEmpty && segmentsInfo._used.isEmpty) {
            tableSegmentReusedMap.synchronized { tableSegmentReusedMap.remove(tableName) }
          }
        }
      case _ =>
    }
  }

  def holodeskBlockAddedHandler(blockId: BlockId): Unit = {
    blockId match {
      case h: HolodeskBlockId =>
        val tableName = h.tableName
        // a block of the table was added, if the table has no entry yet just
        // insert an empty SegmentsInfo
        tableSegmentReusedMap.synchronized {
          // Only inserts when absent, so a repeated add event keeps an existing entry and its used
          // ids.
          if (!tableSegmentReusedMap.contains(tableName)) {
            tableSegmentReusedMap.put(tableName, new SegmentsInfo)
          }
        }
      case _ =>
    }
  }

  private def needCheckPoint(table: Table): Boolean = {
    table.getCheckPointRootPath != null && !table.getCheckPointRootPath.isEmpty
  }

  override final def getFreeIdx(table: Table): Int = {
    tableSegmentReusedMap.synchronized {
      val tn = table.name.toLowerCase
      val singleTableEntry = tableSegmentReusedMap.get(tn) match {
        case Some(entry) => entry
        case None =>
          val entry = new SegmentsInfo
          tableSegmentReusedMap.put(tn, entry)
          entry
      }
      // Runs under the table-map lock as well as the entry lock, so two callers for the same table
      // never get the same id.
      singleTableEntry.generatedSplitIdAndSetToUsed()
    }
  }

  override final def createTableSegmentWriter(table: Table, idx: Int): (HolodeskBlockInfo, WritableAppendOnlySegment)  = {
    val (block, file) = tableSegmentReusedMap.synchronized {
      val tn = table.name.toLowerCase
      val singleTableEntry = tableSegmentReusedMap.get(tn) match {
        case Some(entry) => entry
        case None =>
          val entry = new SegmentsInfo
          tableSegmentReusedMap.put(tn, entry)
          entry
      }
      // An index that still has a block in the pool keeps appending to that block. Its local file
      // is recreated for recovery if it is missing.
      singleTableEntry.getSegment(idx) match {
        case Some(blockInfo) =>
          // get the local file of this HolodeskBlock
          val file = HolodeskBlockManager.getHolodeskBlockManager.getLocalFile(blockInfo.blockId) match {
            case Some(file) => file
            case None =>
              // The file of the HolodeskBlock is not available locally,
              // create a new file for it for recovery.
              HolodeskBlockManager.getHolodeskBlockManager.createRecoveryHolodeskBlock(blockInfo.blockId)
          }
          (blockInfo, file)
        case None =>
          val newBlocks = HolodeskBlockManager.getHolodeskBlockManager.createNewHolodeskBlock(tn)
          val newBlockInfos = (new HolodeskBlockInfo(newBlocks._1, new TableFilter(table.columns.length)),
            newBlocks._2)
          // Registered under idx, so later writers for this index reuse the block until
          // closeAndCreateNewSegment replaces it.
          singleTableEntry.create(idx, newBlockInfos._1)
          // delete the file on exit
          if (!isGlobalMeta()) {
            newBlocks._2.deleteOnExit()
          }
          newBlockInfos
      }
    }

    val seg = new WritableAppendOnlySegment(table.columns.length, file)
    seg.setCube(table.getCube)
    if (needCheckPoint(table)) {
      // Gives every writer its own checkpoint file, <checkpoint path>/<block id>/<millis>, so
      // reopening the same block does not reuse an earlier checkpoint file.
      val ps = table.getCheckPointPath + "/" + block.blockId.toString + "/" + System.currentTimeMillis()
      seg.setCheckPointFile(ps)
    }
    (block, seg)
  }

  override final def closeAndCreateNewSegment(table: Table, segment: Segment, idx: Int): (HolodeskBlockInfo, WritableAppendOnlySegment) =  {
    // The old segment is closed before its index is given a fresh block.
    segment.close(true)

    val (block, file) = tableSegmentReusedMap.synchronized {
      val tn = table.name.toLowerCase
      val singleTableEntry = tableSegmentReusedMap.get(tn) match {
        case Some(entry) => entry
        case None =>
          val entry = new SegmentsInfo
          tableSegmentReusedMap.put(tn, entry)
          entry
      }

      // The closed block's id carries its row block count, which remote reads walk
      singleTableEntry.getSegment(idx).foreach(_.blockId.blockNum = segment.getBlockListSize)
      // Delete the segment
      singleTableEntry.delete(idx)

      if (singleTableEntry.getSegment(idx).isDefined) {
        throw new HolodeskException("Internal error.")
      }

      val newBlocks = HolodeskBlockManager.getHolodeskBlockManager.createNewHolodeskBlock(tn)
      val newBlockInfos = (new HolodeskBlockInfo(newBlocks._1, new TableFilter(table.columns.length)),
        newBlocks._2)
      singleTableEntry.create(idx, newBlockInfos._1)
      // delete dropped the used mark too, but the caller keeps writing idx until closeSegment.
      singleTableEntry.used(idx)
      // delete the file on exit
      if (!isGlobalMeta()) {
        newBlocks._2.deleteOnExit()
      }
      newBlockInfos
    }

    val seg = new WritableAppendOnlySegment(table.columns.length, file)
    seg.setCube(table.getCube)
    if (needCheckPoint(table)) {
      val ps = table.getCheckPointPath + "/" + block.blockId.toString + "/" + System.currentTimeMillis()
      seg.setCheckPointFile(ps)
    }
    (block, seg)
  }

  override final def closeSegment(table: Table, segment: Segment, blockInfo: HolodeskBlockInfo, splitIdx: Int): Unit = {
    segment.close(true)
    blockInfo.blockId.blockNum = segment.getBlockListSize
    tableSegmentReusedMap.synchronized {
      val tn = table.name.toLowerCase
      // Frees the index but keeps its block in the pool, so getFreeIdx can hand the index out
      // again and the next writer appends to the same block. A table with no entry is ignored.
      tableSegmentReusedMap.get(tn).foreach(entry => entry.free(splitIdx))
    }
  }
}
