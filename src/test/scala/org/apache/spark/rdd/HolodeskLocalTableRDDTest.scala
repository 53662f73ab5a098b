/*
 * Runs HolodeskLocalTableRDD on the one in-process executor exec1, over a two-column table of 20
 * loaded rows. One rdd is changed step by step: first partitions and preferred locations, then
 * OR-ed filters with column pruning, then a runtime AND filter, then in-block count statistics.
 * Each step reads the single partition through compute. The order matters, since
 * setNeededColumn(null) and setFilters(null) undo what earlier steps set.
 */
package org.apache.spark.rdd

import java.util

import io.zennenex.holodesk.common.{Column, RowResult}
import io.zennenex.holodesk.context.HolodeskRuntimeContext
import io.zennenex.holodesk.example.HolodeskExample
import io.zennenex.holodesk.expression.aggr.CountAggrFunction
import io.zennenex.holodesk.expression.{AggrResultExpression, ColumnExpression}
import io.zennenex.holodesk.filter.{BytesTuple, FilterRanges}
import io.zennenex.holodesk.metastore.HolodeskMeta
import io.zennenex.holodesk.serde.HolodeskSerde
import io.zennenex.holodesk.serde.HolodeskType._
import io.zennenex.holodesk.storage.ds.statistics.Statistics
import org.apache.spark.storage.{BlockManagerId, TestExecutors}
import org.apache.spark.{SparkContext, SparkEnv, TaskContext}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class HolodeskLocalTableRDDTest {
  private val types = Array(STRING, INT)

  /**
   * Builds one filter branch, a map from column index to an equality range on v serialized with
   * that column's type from types, so col must be 0 or 1.
   */
  private def eq(col: Int, v: String) = {
    val m = new util.HashMap[Integer, FilterRanges]()
    m.put(col, new FilterRanges(new BytesTuple(HolodeskExample.serialize(v, types(col)))))
    m
  }

  /**
   * Reads only the first partition and decodes each cell. Columns 0 and 1 use the table types and
   * any later column, such as the count, is read as LONG; null cells from unread columns stay
   * null.
   */
  private def compute(rdd: HolodeskLocalTableRDD, ctx: TaskContext): List[List[Any]] =
    rdd.compute(rdd.partitions.head, ctx).map { r =>
      r.asInstanceOf[RowResult].data.toList.zipWithIndex.map { case (c, i) =>
        if (c == null) null else HolodeskSerde.deserialize(c, if (i < 2) types(i) else LONG)
      }
    }.toList

  @Test
  def partitionsFiltersStatisticsAndMetrics(): Unit = {
    val env = TestExecutors.exec1
    // SparkEnv.get is JVM-wide, so exec1 is made current before the context and the metastore are
    // used.
    SparkEnv.set(env)
    val sc = new SparkContext(env.conf)
    val master = HolodeskMeta.getHolodeskMetaMaster()
    val table = HolodeskExample.createTable(master, "rdd_scan",
      Array(new Column(true, -1, "K"), new Column(false, -1, "V")), null)
    // Keys cycle by i % 3, so among 0..19 k0 and k1 each appear 7 times and k2 6 times, the counts
    // checked at the end.
    val rows = (0 until 20).map(i => Array("k" + (i % 3), i.toString))
    HolodeskExample.load(sc, master, HolodeskMeta.getHolodeskMeta(), table, types, rows)
    // the same block also listed under an invalid holder
    val infos = master.getTableBlockIndex(table.name).values.flatten.toSeq
      .map(new io.zennenex.holodesk.metastore.HolodeskBlockInfo(_))
    master.updateBlockIds(table.name, BlockManagerId.createInvalidBlockManagerId, infos)

    // one partition per block, with its valid holders and their hosts
    val rdd = new HolodeskLocalTableRDD(sc, table, null, Array(false, true), Seq(eq(1, "4")), master)
    assertEquals(1, rdd.partitions.length)
    assertEquals(List("host1"), rdd.preferredLocations(rdd.partitions.head).toList)

    // addFilters adds an OR branch; only the needed column is read
    rdd.addFilters(Seq(eq(1, "8")))
    val ctx = new TaskContext(0, 0)
    // V = 4 is row 4 (key k1) and V = 8 is row 8 (key k2); K is not needed, so it comes back null.
    assertEquals(List(List(null, 4), List(null, 8)), compute(rdd, ctx))
    assertEquals(10L, ctx.taskMetrics.inputMetrics.get.bytesRead)
    // The scan leaves its runtime context in the task's runtimeContext map under
    // HolodeskRuntimeContextKey.
    assertTrue(ctx.runtimeContext(HolodeskMeta.HolodeskRuntimeContextKey).isInstanceOf[HolodeskRuntimeContext])

    // a runtime filter is ANDed into every branch
    rdd.setNeededColumn(null)
    rdd.andAdditionalFilterRuntime(eq(0, "k1"))
    // With all columns read again, the k1 filter keeps row 4 of the two branches and drops row 8
    // (k2).
    assertEquals(List(List("k1", 4)), compute(rdd, new TaskContext(0, 0)))

    // per-value counts of the indexed column, computed in the block
    val x = new ColumnExpression
    x.setColumnId(0)
    x.setExprType(STRING)
    val count = new AggrResultExpression
    count.getChildren.add(new CountAggrFunction)
    // Id 2 places the count right after the two table columns, which is why compute decodes index
    // 2 as LONG.
    count.setColumnId(2)
    // Clearing the filters lets the counts cover all 20 rows, giving 7, 7 and 6.
    rdd.setFilters(null)
    rdd.setStatistics(new Statistics(List(x).asJava, List(count).asJava, table))
    rdd.holodeskRuntimeContext.setPushdownAllFilters(true)
    assertEquals(Set(("k0", 7L), ("k1", 7L), ("k2", 6L)),
      compute(rdd, new TaskContext(0, 0)).map(r => (r(0), r(2))).toSet)
  }
}
