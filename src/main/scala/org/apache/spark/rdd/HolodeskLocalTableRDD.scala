/*
 * A Spark RDD that reads a Holodesk table from the block managers holding its blocks.
 * getPartitions asks the meta master which managers hold which blocks and makes one partition per
 * block. compute opens that block's segment through HolodeskBlockManager and iterates its rows
 * with the needed columns and pushed-down filters, adding bytes read to the task's input metrics.
 * getPreferredLocations sends each task to the hosts of those managers.
 */
package org.apache.spark.rdd

import java.util

import io.zennenex.holodesk.common.{RowResult, Table}
import io.zennenex.holodesk.context.HolodeskRuntimeContext
import io.zennenex.holodesk.filter.FilterRanges
import io.zennenex.holodesk.metastore.{HolodeskMeta, HolodeskMetaMaster}
import io.zennenex.stargate.StargateContext
import org.apache.spark.executor.{DataReadMethod, InputMetrics}
import org.apache.spark.storage.{BlockManagerId, HolodeskBlockId, HolodeskBlockManager}
import org.apache.spark.{InterruptibleIterator, Partition, SparkContext, TaskContext}

import scala.collection.JavaConversions._
import scala.collection.mutable

class HolodeskLocalTableRDD(_sc: SparkContext,
                            _table: Table,
                            @transient stargateContext: StargateContext,
                            _neededColumn: Array[Boolean] = null,
                            _orFilters: Seq[util.HashMap[Integer, FilterRanges]] = null,
                            @transient holodeskMetaMaster: HolodeskMetaMaster)
  extends HolodeskRDD(_sc, _table, stargateContext, _neededColumn, _orFilters) {

  override def getPartitions: Array[Partition] = {
    // (id, iter(Blockmanager))
    val partitionsCollection = new mutable.HashMap[HolodeskBlockId, Seq[BlockManagerId]]()
    val blockIndex = holodeskMetaMaster.getTableBlockIndex(table.name)
    blockIndex.foreach {
      case (bmId: BlockManagerId, set: mutable.HashSet[HolodeskBlockId]) =>
        set.foreach { bid =>
          // Example: if bm1 and then bm2 list block b, the entry becomes Seq(bm1), then Seq(bm1,
          // bm2). Invalid managers are dropped each time the entry is rewritten. A block whose
          // managers are all invalid still gets a partition, with empty bms.
          val queue = partitionsCollection.get(bid) match {
            case Some(q) => q ++ Seq(bmId)
            case _ => Seq(bmId)
          }
          partitionsCollection += (bid -> queue.filter(!_.isInvalidBlockManagerId))
        }
    }
    val parts = new Array[Partition](partitionsCollection.size)
    var i = 0
    // Indices run from 0 in the map's iteration order, so each partition's index equals its array
    // position.
    partitionsCollection.foreach { kv =>
      parts(i) = new HolodeskLocalTablePartition(kv._2, kv._1, i)
      i += 1
    }
    parts
  }

  override def compute(theSplit: Partition, context: TaskContext): InterruptibleIterator[RowResult] = {
    // Reuses the task's input metrics if present, otherwise attaches new ones so bytesRead is
    // reported.
    val inputMetrics = context.taskMetrics.inputMetrics match {
      case Some(inputMetrics) => inputMetrics
      case None => {
        val m = new InputMetrics(DataReadMethod.Hadoop)
        context.taskMetrics.inputMetrics = Option(m)
        m
      }
    }
    val split = theSplit.asInstanceOf[HolodeskLocalTablePartition]
    // This RDD's flag goes with the read, as tasks of other RDDs share the block manager.
    val (segment, copyToHeap) = HolodeskBlockManager.getHolodeskBlockManager().
      getHolodeskSegment(table, split.blockId, split.bms, neededColumn, cachedFlag, remoteReadForceOpen)

    // A null filter list is passed on as null, not turned into an empty array.
    val filters = orFilters match {
      case null => null
      case _ => orFilters.toArray
    }

    if (log.isInfoEnabled) {
      orFilters match {
        case null =>
        case _ =>
          val id2Column = table.getId2Column
          // Example log line: "(a(0) in R and b(2) in S) or (c(1) in T)". It reads as a
          // disjunction of conjunctions, and columns are tagged (I) if indexed and (X) if not.
          log.info("Holodesk Columns : "
            + table.columns.map(col => col.columnName
            + (if (col.isIndexed) "(I)" else "(X)")).mkString(", "))
          log.info("Get Holodesk predicate pushdown: " + orFilters.map(filter => {
            "(" + filter.map(c => id2Column(c._1.intValue()) + "(" + c._1 + ")" + " in " + c._2.toString).mkString(" and ") + ")"
          }).mkString(" or "))
      }
    }

    // Each compute call uses its own clone and registers it under HolodeskRuntimeContextKey, so
    // code later in the task can find it.
    val hcntx: HolodeskRuntimeContext = holodeskRuntimeContext.clone()
    context.runtimeContext += (HolodeskMeta.HolodeskRuntimeContextKey -> hcntx)
    segment.setStatistics(statistics)
    segment.setCube(table.getCube)
    val iter = segment.getRowIterator(neededColumn, -1, copyToHeap, filters, hcntx)

    new InterruptibleIterator[RowResult](context, iter) {
      // bytesRead grows only as rows are actually pulled, by each row's rowLength.
      override def next(): RowResult = {
        val rr: RowResult = iter.next()
        inputMetrics.bytesRead += rr.rowLength
        rr
      }
    }
  }

  /**
   * A non-transient val, so it is serialized with the RDD and is the template for each task's
   * clone.
   */
  val holodeskRuntimeContext: HolodeskRuntimeContext = new HolodeskRuntimeContext()

  /**
   * Returns the hosts of the block's managers, and returns nothing if all of them were filtered
   * out as invalid.
   */
  override def getPreferredLocations(split: Partition): Seq[String] = split.asInstanceOf[HolodeskLocalTablePartition].bms.map(_.host)
}
