package io.zennenex.holodesk.storage

import java.io.{File, FileOutputStream}
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util
import java.util.UUID

import io.zennenex.holodesk.filter.{BytesTuple, FilterRanges}
import io.zennenex.holodesk.serde.{HolodeskSerde, HolodeskType}
import io.zennenex.holodesk.storage.ds.column.block.{HashDictionaryColumnBlockDS, RadixTrieColumnBlockDS, RowBlockDS}
import io.zennenex.holodesk.storage.ds.iterator.OneItemIterator
import io.zennenex.holodesk.storage.ds.segment._
import io.zennenex.holodesk.storage.ds.segment.Segment.OpenMode
import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream
import org.apache.hadoop.conf.Configuration
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

class PartReadSegmentTest {
  // c0 INT indexed (radix trie) holding the row number, c1 STRING and c2 LONG in dictionary blocks
  private val types = Array(RadixTrieColumnBlockDS.Type, HashDictionaryColumnBlockDS.Type, HashDictionaryColumnBlockDS.Type)
  private val rows = RowBlockDS.MaxRecords + 500 // two row blocks
  private def int(i: Int) = HolodeskSerde.serialize(i, HolodeskType.INT)

  private def writeSegment(): File = {
    val file = new File(Files.createTempDirectory("partread").toFile, "seg")
    val seg = new WritableAppendOnlySegment(3, file)
    seg.init(new Configuration(), OpenMode.RA)
    seg.initBuilder(types)
    for (i <- 0 until rows) {
      seg.put(Array(int(i), HolodeskSerde.serialize("name" + i % 10, HolodeskType.STRING),
        HolodeskSerde.serialize(i.toLong, HolodeskType.LONG)))
    }
    seg.close()
    file
  }

  private def c0Range(from: Int, until: Int): Array[util.HashMap[Integer, FilterRanges]] = {
    val m = new util.HashMap[Integer, FilterRanges]()
    m.put(0, new FilterRanges(new BytesTuple(int(from), true, int(until), false)))
    Array(m)
  }

  private def rowsOf(seg: Segment, cols: Array[Boolean], filters: Array[util.HashMap[Integer, FilterRanges]]) =
    seg.getRowIterator(cols, -1, true, filters).asScala.map { r =>
      (HolodeskSerde.deserialize(r.data(0), HolodeskType.INT), new String(r.data(1).toArray), r.data(2) == null)
    }.toList

  private def flag(b: ByteBuffer): Byte = { assertEquals(1, b.remaining); b.get(0) }

  @Test
  def servesBlockRangesReencodedForColumnsAndFilters(): Unit = {
    val file = writeSegment()
    val pool = new ByteBufferPool
    val uuid = UUID.randomUUID()
    // as the block manager does: a new read-only segment per request, sharing the pool
    def serve(offset: Int, length: Int, filters: Array[util.HashMap[Integer, FilterRanges]]): ByteBuffer = {
      val prs = new PartReadSegment(file, pool)
      prs.init(null, OpenMode.RO)
      prs.setUUID(uuid)
      prs.getBlockByteBuffer(offset, length, Array(true, true, false), filters)
    }
    def readBack(b: ByteBuffer, filters: Array[util.HashMap[Integer, FilterRanges]]) =
      rowsOf(new ByteBufferIteratorReadOnlySegment(3, new OneItemIterator(b)), Array(true, true, false), filters)

    val direct = new WritableAppendOnlySegment(3, file)
    direct.init(new Configuration(), OpenMode.RO)
    direct.initBuilder(types)

    // the first block's min/max excludes the range; the file's mapping stays in the pool
    assertEquals(Segment.SEGMENT_EMPTY_FLAG, flag(serve(0, 1, c0Range(rows - 10, rows))))

    // both blocks hold rows of the range; they come back in one buffer without column 2
    val across = c0Range(RowBlockDS.MaxRecords - 5, RowBlockDS.MaxRecords + 5)
    val expected = rowsOf(direct, Array(true, true, false), across)
    assertEquals(10, expected.size)
    assertEquals(expected, readBack(serve(0, 2, across), across))

    // offset 1 skips the first block; the second one alone comes back
    assertEquals((RowBlockDS.MaxRecords until rows).toList,
      readBack(serve(1, 5, null), null).map(_._1))

    assertEquals(Segment.SEGMENT_END_FLAG, flag(serve(2, 1, null)))
  }

  @Test
  def reencodedBlocksReadBackWhole(): Unit = {
    val file = writeSegment()
    // then an empty block, as a writer leaves when its only row does not go in
    val empty = new RowBlockDS(types)
    empty.initBuilder(3)
    empty.close()
    val out = new FileOutputStream(file, true)
    empty.spill(out)
    out.close()
    val cols = Array(true, true, false)
    def readBack(b: ByteBuffer) = rowsOf(new ByteBufferIteratorReadOnlySegment(3, new OneItemIterator(b)), cols, null).map(_._1)
    val second = (RowBlockDS.MaxRecords until rows).toList

    val prs = new PartReadSegment(file, null)
    prs.init(null, OpenMode.RO)
    val all = prs.getBlockByteBuffer(0, 3, cols, null)
    // the first block, without column 2, is skipped by its stored length
    new RowBlockDS(types).skipBlock(all)
    assertEquals(second, readBack(all))

    // one instance re-encodes a block that its filters reject, then the next one without filters
    val block = new RowBlockDS(types)
    val fos = new FastByteArrayOutputStream
    val buffer = ByteBuffer.wrap(Files.readAllBytes(file.toPath))
    block.reencodingBlock(fos, buffer, cols, c0Range(rows - 10, rows))
    block.reencodingBlock(fos, buffer, cols, null)
    assertEquals(second, readBack(ByteBuffer.wrap(fos.array, 0, fos.length)))
  }

  @Test
  def oneSegmentServesRequestAfterRequest(): Unit = {
    val file = writeSegment()
    def firstRow(b: ByteBuffer) = rowsOf(new ByteBufferIteratorReadOnlySegment(3, new OneItemIterator(b)), Array(true, true, false), null).head._1
    // without a pool, and with a pool whose mapping was dropped once the last block was served
    for (pool <- Seq(null, new ByteBufferPool)) {
      val prs = new PartReadSegment(file, pool)
      prs.init(null, OpenMode.RO)
      assertEquals(0, firstRow(prs.getBlockByteBuffer(0, 2, Array(true, true, false), null)))
      assertEquals(RowBlockDS.MaxRecords, firstRow(prs.getBlockByteBuffer(1, 1, Array(true, true, false), null)))
    }
  }
}
