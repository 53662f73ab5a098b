/*
 * Holds one min/max filter per column, built from rows or merged from other filters, and tests
 * whether query ranges can match.
 */
package io.zennenex.holodesk.metastore

import java.{util => ju}

import io.zennenex.holodesk.filter.FilterRanges
import io.zennenex.holodesk.storage.ds.column.block.filter.MinMaxBlockFilter

import scala.collection.JavaConversions._

class TableFilter(val numCols: Int) extends Serializable {
  val rangeFilter = new Array[MinMaxBlockFilter](numCols)

  def put(row: Array[Array[Byte]]): Unit = {
    for (i <- 0 until row.length) {
      // Each column's filter is created when first needed. Rows longer than numCols throw an
      // out-of-bounds error.
      if (rangeFilter(i) == null)
        rangeFilter(i) = new MinMaxBlockFilter
      rangeFilter(i).build(row(i))
    }
  }

  def contains(orFilters: Seq[ju.HashMap[Integer, FilterRanges]]): Boolean = {
    if (orFilters == null)
      return true
    for (andFilters <- orFilters) {
      // A group fails if any column it names has no filter, or if that filter rejects the ranges.
      // The first group that passes returns true, and an empty Seq gives false.
      if (!andFilters.exists(entry => rangeFilter(entry._1) == null ||
        !rangeFilter(entry._1).contains(entry._2))) {
        return true
      }
    }
    false
  }

  def mergeTableFilter(other: TableFilter): Unit = {
    for (i <- 0 until numCols) {
      if (other.rangeFilter(i) != null) {
        if (rangeFilter(i) == null)
          // Takes the other table's filter object itself, not a copy.
          rangeFilter(i) = other.rangeFilter(i)
        else
          rangeFilter(i).merge(other.rangeFilter(i))
      }
    }
  }
}
