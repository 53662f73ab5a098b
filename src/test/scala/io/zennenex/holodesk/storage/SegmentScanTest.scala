/*
 * These tests scan a written segment with filters and check the rows that come back. A filter
 * array is a list of groups that are ORed, and each group ANDs the tuples of its columns. Row
 * blocks whose min/max exclude a range are skipped. Filters still work after Java serialization. A
 * RowBlockDS reused across blocks applies each block's own filters. Column blocks still being
 * written answer gets and row filters, and survive spill, load and reuse. writeSegment writes rows
 * into two row blocks, and scan reopens the file read-only, reading columns 0 to 2.
 */
package io.zennenex.holodesk.storage

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, File, ObjectInputStream, ObjectOutputStream}
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util

import io.zennenex.holodesk.context.HolodeskRuntimeContext
import io.zennenex.holodesk.filter._
import io.zennenex.holodesk.serde.{HolodeskSerde, HolodeskType}
import io.zennenex.holodesk.storage.ds.column.block.{HashDictionaryColumnBlockDS, RadixTrieColumnBlockDS, RowBlockDS}
import io.zennenex.holodesk.storage.ds.metrics.ColumnMetrics
import io.zennenex.holodesk.storage.ds.segment.Segment.OpenMode
import io.zennenex.holodesk.storage.ds.segment.WritableAppendOnlySegment
import io.zennenex.holodesk.utils.FastDataColumnHomoWidth
import org.apache.hadoop.conf.Configuration
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class SegmentScanTest {
  // c0 INT in a radix-trie block (indexed), c1 and c2 STRING and c3 LONG in dictionary blocks
  private val types = Array(0, 1, 1, 1)
  /**
   * One full row block plus 500 rows gives exactly two row blocks.
   */
  private val rows = RowBlockDS.MaxRecords + 500

  private def name(i: Int) = "name" + (i % 10)
  /**
   * Every seventh row, row 0 included, has a null in c2.
   */
  private def flag(i: Int): String = if (i % 7 == 0) null else "x"

  private def str(s: String) = HolodeskSerde.serialize(s, HolodeskType.STRING)
  private def int(i: Int) = HolodeskSerde.serialize(i, HolodeskType.INT)

  private def writeSegment(): File = {
    val file = new File(Files.createTempDirectory("scan").toFile, "seg")
    val seg = new WritableAppendOnlySegment(4, file)
    seg.init(new Configuration(), OpenMode.RA)
    seg.initBuilder(types)
    for (i <- 0 until rows) {
      seg.put(Array(int(i), str(name(i)), str(flag(i)), HolodeskSerde.serialize(i.toLong, HolodeskType.LONG)))
    }
    seg.close()
    file
  }

  // null tests are only applied in the blocks when all filters are pushed down
  private def pushdownAll = { val c = new HolodeskRuntimeContext; c.setPushdownAllFilters(true); c }

  /**
   * Each result is the row number plus whether c3 came back null; c3 is never requested.
   */
  private def scan(file: File, filters: Array[util.HashMap[Integer, FilterRanges]]): Seq[(Int, Boolean)] = {
    val seg = new WritableAppendOnlySegment(4, file)
    seg.init(new Configuration(), OpenMode.RO)
    seg.initBuilder(types)
    seg.getRowIterator(Array(true, true, true, false), -1, true, filters, pushdownAll).asScala.map { r =>
      (HolodeskSerde.deserialize(r.data(0), HolodeskType.INT).asInstanceOf[Int], r.data(3) == null)
    }.toList
  }

  /**
   * One AND group: each pair maps a column to the ranges its value must fall in.
   */
  private def group(cols: (Int, FilterTuple)*): util.HashMap[Integer, FilterRanges] = {
    val m = new util.HashMap[Integer, FilterRanges]()
    cols.foreach { case (c, t) => m.put(c, new FilterRanges(t)) }
    m
  }

  @Test
  def orOfAndGroupsSelectExactlyTheMatchingRows(): Unit = {
    val file = writeSegment()
    // This group keeps rows with 10 <= c0 < 70000 whose c1 starts with "name1", which of name0 to
    // name9 is only name1.
    val byteRange = group(0 -> new BytesTuple(int(10), true, int(70000), false),
      1 -> new LikeBytesTuple("name1".getBytes("utf-8"), LikeBytesTuple.PatternType.BEGIN))
    // This group keeps rows with a null c2 whose c1 is name3 or name5.
    val nullAndIn = group(2 -> new NullTuple,
      1 -> new BytesInFilterTuple(new util.ArrayList(util.Arrays.asList(str("name3"), str("name5")))))
    val got = scan(file, Array(byteRange, nullAndIn))
    val expected = (0 until rows).filter { i =>
      (i >= 10 && i < 70000 && name(i) == "name1") || (flag(i) == null && Set("name3", "name5")(name(i)))
    }
    assertEquals(expected, got.map(_._1))
    // the column that was not asked for is not read
    assertTrue(got.forall(_._2))

    // every row block's min/max on c0 excludes the range, so no block is decoded
    assertEquals(Nil, scan(file, Array(group(0 -> new BytesTuple(int(rows + 1), true, int(rows + 9), true)))))
    // a range inside the second row block only returns its rows
    assertEquals((RowBlockDS.MaxRecords until rows).toList,
      scan(file, Array(group(0 -> new BytesTuple(int(RowBlockDS.MaxRecords), true, BytesTuple.Empty, true)))).map(_._1))
  }

  @Test
  def emptyLikePatternAfterShippingAndUnknownBlockMax(): Unit = {
    // LIKE '%%' on c1, written and read back as filters are shipped, matches every row
    val out = new ByteArrayOutputStream()
    val oos = new ObjectOutputStream(out)
    oos.writeObject(new FilterRanges(new LikeBytesTuple(Array[Byte](), LikeBytesTuple.PatternType.MIDDLE)))
    oos.close()
    val like = new ObjectInputStream(new ByteArrayInputStream(out.toByteArray)).readObject().asInstanceOf[FilterRanges]
    // An empty MIDDLE pattern becomes the unbounded range, so it rejects nothing.
    assertEquals("[(-INF, INF)]", like.toString)
    val m = new util.HashMap[Integer, FilterRanges]()
    m.put(1, like)
    assertEquals((0 until rows).toList, scan(writeSegment(), Array(m)).map(_._1))
    // an empty, unknown max never excludes a point
    assertTrue(new BytesTuple(int(5)).satisfy(int(1), BytesTuple.Empty))
  }

  @Test
  def aReusedRowBlockLoadsEachBlockByItsOwnFilters(): Unit = {
    // The buffer covers the whole file, and each load reads the next row block from its position.
    val buffer = ByteBuffer.wrap(Files.readAllBytes(writeSegment().toPath))
    val block = new RowBlockDS(types)
    block.init(new Configuration())
    // the first block's min/max excludes the range; the second one is loaded with no filters
    block.load(null, buffer, true, group(0 -> new BytesTuple(int(rows + 1), true, int(rows + 9), true)))
    block.load(null, buffer, true)
    assertEquals((RowBlockDS.MaxRecords until rows).toList, block.getRowIterator(null).asScala.map(r =>
      HolodeskSerde.deserialize(r.data(0), HolodeskType.INT)).toList)
  }

  @Test
  def blocksStillBeingWrittenAnswerGetsAndFilters(): Unit = {
    // past row 32767: 0 below row 20000, then 1, and null in every 1000th row
    val n = 33000
    def c0(i: Int) = if (i % 1000 == 999) HolodeskSerde.serialize(null, HolodeskType.INT) else int(i / 20000)
    val trie = new RadixTrieColumnBlockDS
    val dict = new HashDictionaryColumnBlockDS
    // Both block types get the same values, and the last row must read back before any spill.
    for (b <- Seq(trie, dict)) {
      b.setColumnMetrics(new ColumnMetrics)
      b.initBuilder()
      for (i <- 0 until n) b.put(c0(i), 0, c0(i).length)
      assertArrayEquals(c0(n - 1), b.get(n - 1).toArray)
    }
    // The trie's row filter is a bitset over row numbers, and the rows whose bit is set are
    // collected.
    def hits(t: FilterTuple) = { val s = trie.getRowFilter(new FilterRanges(t), pushdownAll); (0 until n).filter(s.get) }
    assertEquals((20000 until n).filter(_ % 1000 != 999), hits(new BytesTuple(int(1))))
    assertEquals((0 until n).filter(_ % 1000 == 999), hits(new NullTuple))

    // loaded writable, read, then reused for other values
    val out = new ByteArrayOutputStream
    trie.spill(out)
    val loaded = new RadixTrieColumnBlockDS
    loaded.setColumnMetrics(new ColumnMetrics)
    // The block is loaded writable, so after reuse it accepts new puts and row 0 becomes 7.
    loaded.load(ByteBuffer.wrap(out.toByteArray), true)
    assertArrayEquals(c0(0), loaded.get(0).toArray)
    loaded.reuse()
    val seven = int(7)
    for (_ <- 0 until 2) loaded.put(seven, 0, seven.length)
    assertArrayEquals(seven, loaded.get(0).toArray)
  }

  @Test
  def closedBoundsTakeTheWholeRunOfEqualValues(): Unit = {
    val two = Array[Byte](2)
    // The column has 5 values of width 1, with a run of three 2s at indexes 1 to 3.
    val column = new FastDataColumnHomoWidth(1, null, Array[Byte](1, 2, 2, 2, 3), 5)
    // Closed bounds [2,2] give the first and last index of the run, 1 and 3; the bounds [2,3] give
    // 1 and 4.
    assertArrayEquals(Array(1, 3), column.binarySearchRange(two, true, two, true))
    assertArrayEquals(Array(1, 4), column.binarySearchRange(two, true, Array[Byte](3), true))
    assertEquals(-1, column.binarySearch(two))
  }
}
