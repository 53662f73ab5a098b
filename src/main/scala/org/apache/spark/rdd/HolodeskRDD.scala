/*
 * Abstract base RDD over a table that carries scan settings: a needed-column mask, statistics, a
 * cached flag, a remote-read flag and a sequence of per-column filter-range maps, each map being
 * one OR branch. The setters replace these fields outright. addFilters appends OR branches.
 * andAdditionalFilterRuntime changes the existing branch maps in place.
 */
package org.apache.spark.rdd

import java.util.{HashMap => JavaHashMap}

import io.zennenex.holodesk.common.Table
import io.zennenex.stargate.StargateContext
import scala.collection.JavaConversions._
import org.apache.spark.SparkContext
import io.zennenex.holodesk.storage.ds.statistics.Statistics
import io.zennenex.holodesk.filter.{FilterRanges, MinMaxFilterTuple}

abstract class HolodeskRDD(
    sc: SparkContext,
    val table: Table,
    stargateContext: StargateContext = null,
    var neededColumn: Array[Boolean] = null,
    var orFilters: Seq[JavaHashMap[java.lang.Integer, FilterRanges]] = null)
  extends StargateRDD[Object](sc, stargateContext){
  var statistics: Statistics = null
  var cachedFlag = false
  var remoteReadForceOpen = false

  def setStatistics(statistics: Statistics) = {
    this.statistics = statistics
  }

  def setNeededColumn(c: Array[Boolean]) = {
    this.neededColumn = c
  }

  def setFilters(f: Seq[JavaHashMap[java.lang.Integer, FilterRanges]]) = {
    this.orFilters = f
  }

  def addFilters(f: Seq[JavaHashMap[java.lang.Integer, FilterRanges]]) = {
    // A null list counts as having no branches; otherwise the lists are joined, so 2 existing
    // branches plus 1 new gives 3 OR branches.
    this.orFilters = if(this.orFilters == null) f else this.orFilters ++ f
  }

  def setCachedFlag(flag: Boolean) = {
    this.cachedFlag = flag
  }

  def setRemoteReadForceOpen(flag: Boolean) = {
    this.remoteReadForceOpen = flag
  }

  // ANDs the runtime filter ranges into every OR branch
  def andAdditionalFilterRuntime(rf: JavaHashMap[java.lang.Integer, FilterRanges]) = {
    if(this.orFilters == null)
      this.orFilters = Seq(rf)
    else
      this.orFilters.foreach(f =>{
        rf.foreach(r =>{
          val fbr = f.get(r._1)
          // A column the branch lacks gets the runtime FilterRanges object itself, so several
          // branches can hold the same object.
          if(fbr == null)
            f.put(r._1, r._2)
          else
            for(rfbt <- r._2.getRanges){
              // Only MinMaxFilterTuple ranges are ANDed into a column the branch already filters;
              // other range kinds are passed over.
              if(rfbt.isInstanceOf[MinMaxFilterTuple[Comparable[Any]]])
                fbr.andMinMaxFilter(rfbt.asInstanceOf[MinMaxFilterTuple[Comparable[Any]]])
            }
        })
      })
  }
}
