package io.zennenex.holodesk.storage

import java.io.{ByteArrayOutputStream, File}
import java.nio.ByteBuffer
import java.nio.file.Files

import io.zennenex.holodesk.collection.IntCollection
import io.zennenex.holodesk.common.{Column, ColumnResult, Cube, Table}
import io.zennenex.holodesk.context.HolodeskRuntimeContext
import io.zennenex.holodesk.expression.{AggrResultExpression, AggregationFunctionExpression, ColumnExpression, Expression}
import io.zennenex.holodesk.expression.aggr._
import io.zennenex.holodesk.serde.{HolodeskSerde, HolodeskSerdeHelper}
import io.zennenex.holodesk.serde.HolodeskType._
import io.zennenex.holodesk.storage.ds.column.block.RowBlockDS
import io.zennenex.holodesk.storage.ds.column.cube.CubeDS
import io.zennenex.holodesk.storage.ds.segment.Segment.OpenMode
import io.zennenex.holodesk.storage.ds.segment.WritableAppendOnlySegment
import io.zennenex.holodesk.storage.ds.statistics.Statistics
import org.apache.hadoop.conf.Configuration
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class StatisticsTest {
  // K: indexed INT (radix-trie block); S: STRING; V: INT with nulls and negatives; D: DOUBLE.
  // The table's cube covers (S, V) and (S); sorted by size, (S, V) comes second. Two row blocks.
  private val cube = new Cube(Array(new IntCollection(Array(1, 2)), new IntCollection(Array(1))))
  private val table = new Table("stats", Array(new Column(true, -1, "K"), new Column(false, -1, "S"),
    new Column(false, -1, "V"), new Column(false, -1, "D")), metaType = 0, cube = cube)
  private val rows = RowBlockDS.MaxRecords + 300

  private def k(i: Int) = i % 5
  private def s(i: Int) = "s" + (i % 3)
  private def v(i: Int): Integer = if (i % 11 == 0) null else (i % 100) - 50
  private def d(i: Int) = i * 0.5

  private def ser(x: Any, t: Int) = HolodeskSerde.serialize(x, t)
  private def de(cr: ColumnResult, t: Int): Any = if (cr == null) null else HolodeskSerde.deserialize(cr, t)

  private def write(n: Int = rows, cubed: Boolean = true): File = {
    val file = new File(Files.createTempDirectory("stats").toFile, "seg")
    val seg = new WritableAppendOnlySegment(4, file)
    if (cubed) seg.setCube(table.getCube)
    seg.init(new Configuration(), OpenMode.RA)
    seg.initBuilder(table.getColumnType)
    for (i <- 0 until n) seg.put(Array(ser(k(i), INT), ser(s(i), STRING), ser(v(i), INT), ser(d(i), DOUBLE)))
    seg.close()
    file
  }

  private def scan(file: File, stats: Statistics, pushdownAll: Boolean = true): List[Array[ColumnResult]] = {
    val seg = new WritableAppendOnlySegment(4, file)
    seg.setCube(table.getCube)
    seg.init(new Configuration(), OpenMode.RO)
    seg.initBuilder(table.getColumnType)
    seg.setStatistics(stats)
    val hcntx = new HolodeskRuntimeContext
    hcntx.setPushdownAllFilters(pushdownAll)
    // the iterators refill one row array, so each row is copied
    seg.getRowIterator(null, -1, true, null, hcntx).asScala.map(_.data.clone()).toList
  }

  private def col(id: Int, t: Int) = { val c = new ColumnExpression; c.setColumnId(id); c.setExprType(t); c }

  private def aggr(slot: Int, f: AggregationFunctionExpression, children: Expression*) = {
    children.foreach(f.getChildren.add)
    val r = new AggrResultExpression
    r.getChildren.add(f)
    r.setColumnId(slot)
    r
  }

  // count(*), count(V), sum(V), avg(D), min(V), max(V) into result slots 4 to 9
  private def y = List(aggr(4, new CountAggrFunction), aggr(5, new CountAggrFunction, col(2, INT)),
    aggr(6, new SumAggrFunction, col(2, INT)), aggr(7, new AvgAggrFunction, col(3, DOUBLE)),
    aggr(8, new MinAggrFunction, col(2, INT)), aggr(9, new MaxAggrFunction, col(2, INT))).asJava

  private def stats(x: ColumnExpression*) = new Statistics(x.asJava, y, table)

  // avg comes back as the sum and the count of its non-null values
  private def aggrs(r: Array[ColumnResult]): List[Any] = List(de(r(4), LONG), de(r(5), LONG), de(r(6), LONG),
    (HolodeskSerdeHelper.deDouble(r(7), 0), HolodeskSerdeHelper.deLong(r(7), 9)), de(r(8), INT), de(r(9), INT))

  private def byHand(g: Seq[Int]): List[Any] = {
    val vs = g.flatMap(i => Option(v(i))).map(_.intValue)
    List(g.size.toLong, vs.size.toLong, if (vs.isEmpty) null else vs.map(_.toLong).sum,
      (g.map(d).sum, g.size.toLong), if (vs.isEmpty) null else vs.min, if (vs.isEmpty) null else vs.max)
  }

  // one result per row block and group
  private def expected(key: Int => List[Any]): List[String] =
    (0 until rows).groupBy(i => (i / RowBlockDS.MaxRecords, key(i))).values
      .map(g => (key(g.head) ++ byHand(g.sorted)).toString).toList.sorted

  @Test
  def aggregatesInBlocksEqualHandComputed(): Unit = {
    val file = write()

    val noX = stats()
    assertTrue(noX.isStatisticsValid)
    assertEquals(List(byHand(0 until RowBlockDS.MaxRecords), byHand(RowBlockDS.MaxRecords until rows)),
      scan(file, noX).map(aggrs))

    // group by the indexed column: its inverted index
    val byIndex = stats(col(0, INT))
    assertTrue(byIndex.isStatisticsValid)
    assertEquals(expected(i => List(k(i))),
      scan(file, byIndex).map(r => (List(de(r(0), INT)) ++ aggrs(r)).toString).sorted)

    // group by the cube's columns, named in the other order
    val byCube = stats(col(2, INT), col(1, STRING))
    assertTrue(byCube.isStatisticsValid)
    assertEquals(expected(i => List(v(i), s(i))),
      scan(file, byCube).map(r => (List(de(r(2), INT), de(r(1), STRING)) ++ aggrs(r)).toString).sorted)

    // neither an index nor the cube covers D: statistics stay off and the rows come back plain
    val uncovered = stats(col(3, DOUBLE))
    assertFalse(uncovered.isStatisticsValid)
    val plain = scan(file, uncovered)
    assertEquals((0 until rows).map(k).toList, plain.map(r => de(r(0), INT)))
    assertEquals(4, plain.head.length)
  }

  private def lists(c: CubeDS, id: Int) = {
    val f = c.getCubeInvertedList(id)
    (0 until f.size).map(f.getInvertedList(_).asScala.toList).toList
  }

  @Test
  def aReusedBlockReadsOnlyItsOwnCube(): Unit = {
    def spilled(n: Int) = {
      val c = new CubeDS(cube)
      for (r <- 0 until n) c.put(r, Array(0, r % 3, r % 2, 0))
      c.close()
      val out = new ByteArrayOutputStream
      c.spill(out)
      ByteBuffer.wrap(out.toByteArray)
    }
    val fresh = new CubeDS
    fresh.load(spilled(2))
    val reused = new CubeDS
    reused.load(spilled(6))
    lists(reused, 1)
    reused.load(spilled(2))
    assertEquals(lists(fresh, 1), lists(reused, 1))
    // an empty block's cube has no lists
    val empty = new CubeDS
    empty.load(spilled(0))
    assertEquals(Nil, lists(empty, 1))

    // a row block with the cube, then one written without it, on one instance
    val block = new RowBlockDS(table.getColumnType)
    block.init(new Configuration())
    block.load(ByteBuffer.wrap(Files.readAllBytes(write(3).toPath)), true)
    assertNotNull(block.getCubeDS)
    block.load(ByteBuffer.wrap(Files.readAllBytes(write(3, cubed = false).toPath)), true)
    assertNull(block.getCubeDS)
  }

  @Test
  def cubeStaysOffWhileFiltersRemainAbove(): Unit = {
    // the engine still filters the rows, so they come back plain even though the cube covers (S, V)
    val plain = scan(write(), stats(col(2, INT), col(1, STRING)), pushdownAll = false)
    assertEquals((0 until rows).map(k).toList, plain.map(r => de(r(0), INT)))
    assertEquals(4, plain.head.length)
  }
}
