/*
 * These tests write segments and read them back. A WritableAppendOnlySegment adds row blocks to a
 * file across writers, tees the blocks it appends into a checkpoint file, and can revert to the
 * length the file had before its first put. A rejected row still leaves a file that the next
 * writer can append to. OnceWriteMoreReadSegment writes in OW mode, column blocks keep their
 * values through spill and load, and byte arrays are written behind a length prefix. The helpers
 * write, readBack and expected are shared: write opens, builds, puts and closes a segment,
 * readBack decodes every row, and expected rebuilds the same strings from row.
 */
package io.zennenex.holodesk.storage

import java.io.{ByteArrayOutputStream, File, IOException}
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.Arrays

import io.zennenex.holodesk.storage.ds.column.block.{ColumnBlockDS, HashDictionaryColumnBlockDS, RadixTrieColumnBlockDS, RowBlockDS}
import io.zennenex.holodesk.storage.ds.metrics.ColumnMetrics
import io.zennenex.holodesk.storage.ds.segment.{OnceWriteMoreReadSegment, Segment, WritableAppendOnlySegment}
import io.zennenex.holodesk.utils.BytesUtils
import it.unimi.dsi.fastutil.io.FastByteArrayOutputStream
import org.apache.hadoop.conf.Configuration
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._

class SegmentWriteTest {
  // Column 0: dictionary column with few values; column 1: indexed radix-trie column, one value per row.
  val types = Array(HashDictionaryColumnBlockDS.Type, RadixTrieColumnBlockDS.Type)

  /**
   * Column 0 takes 100 distinct values ("k0" to "k99"); column 1 holds the row number as 7
   * zero-padded digits, unique per row.
   */
  def row(i: Int): Array[Array[Byte]] = Array(("k" + i % 100).getBytes, "v%07d".format(i).getBytes)

  /**
   * write always closes the segment, so each call leaves only complete blocks in the file.
   */
  def write(seg: Segment, from: Int, until: Int, mode: Segment.OpenMode): Unit = {
    seg.init(new Configuration(), mode)
    seg.initBuilder(types)
    for (i <- from until until) seg.put(row(i))
    seg.close()
  }

  def readBack(seg: Segment): Seq[(String, String)] =
    // Null columns and null filters read every column of every row.
    seg.getRowIterator(null, -1L, true, null).map(r =>
      (new String(r.data(0).toArray), new String(r.data(1).toArray))).toList

  def expected(from: Int, until: Int): Seq[(String, String)] =
    (from until until).map(i => (new String(row(i)(0)), new String(row(i)(1))))

  @Test
  def appendAcrossRowBlocks(): Unit = {
    val file = new File(Files.createTempDirectory("segtest").toFile, "block")
    // MaxRecords + 500 rows fill one row block and start a second, so two blocks are expected.
    val n = RowBlockDS.MaxRecords + 500

    val first = new WritableAppendOnlySegment(2, file)
    write(first, 0, n, Segment.OpenMode.RA)
    assertEquals(2, first.getBlockListSize)
    assertEquals(file.length, first.getEffectiveLength.toLong)
    assertEquals(expected(0, n), readBack(first))

    // A second writer on the same file appends its blocks after the existing ones.
    val second = new WritableAppendOnlySegment(2, file)
    // The second writer's 100 rows become one more block after the first two, for three in all.
    write(second, n, n + 100, Segment.OpenMode.RA)
    assertEquals(3, second.getBlockListSize)
    assertEquals(expected(0, n + 100), readBack(second))

    val once = new OnceWriteMoreReadSegment(2, new File(file.getParentFile, "once"))
    write(once, 0, 1000, Segment.OpenMode.OW)
    assertEquals(expected(0, 1000), readBack(once))
  }

  @Test
  def checkpointCopyAndRevert(): Unit = {
    val dir = Files.createTempDirectory("segcp").toFile
    val file = new File(dir, "block")
    write(new WritableAppendOnlySegment(2, file), 0, 100, Segment.OpenMode.RA)
    val before = file.length

    // a writer appending two row blocks tees exactly those blocks into its checkpoint file
    val cp = new File(dir, "cp/block/1")
    val seg = new WritableAppendOnlySegment(2, file)
    seg.setCheckPointFile("file:" + cp.getPath)
    // MaxRecords + 1 rows produce two row blocks, and the checkpoint must equal exactly the bytes
    // past the old length.
    write(seg, 100, 100 + RowBlockDS.MaxRecords + 1, Segment.OpenMode.RA)
    val all = Files.readAllBytes(file.toPath)
    assertArrayEquals(Arrays.copyOfRange(all, before.toInt, all.length), Files.readAllBytes(cp.toPath))

    // a reverted writer leaves the file as it was before its first put, even after a flush
    val reverted = new WritableAppendOnlySegment(2, file)
    reverted.setCheckPointFile("file:" + new File(dir, "cp/block/2").getPath)
    reverted.init(new Configuration(), Segment.OpenMode.RA)
    reverted.initBuilder(types)
    // MaxRecords + 1 puts fill a row block and write it to the file, which is why the file grows
    // before the revert.
    for (i <- 0 to RowBlockDS.MaxRecords) reverted.put(row(i))
    assertTrue(file.length > all.length)
    // revertWriter returns the length it restored, which is the file's length before this writer.
    assertEquals(all.length.toLong, reverted.revertWriter())
    assertArrayEquals(all, Files.readAllBytes(file.toPath))
  }

  @Test
  def aRowThatDoesNotGoInLeavesTheFileReadable(): Unit = {
    val file = new File(Files.createTempDirectory("segempty").toFile, "block")
    val seg = new WritableAppendOnlySegment(2, file)
    seg.init(new Configuration(), Segment.OpenMode.RA)
    seg.initBuilder(types)
    // too long for the dictionary column: the writer's block stays empty and is still written
    try { seg.put(Array(new Array[Byte](70000), "v".getBytes)); fail() } catch { case _: IOException => }
    seg.close()
    val next = new WritableAppendOnlySegment(2, file)
    // The next writer appends after the empty block, and only its 10 rows read back.
    write(next, 0, 10, Segment.OpenMode.RA)
    assertEquals(expected(0, 10), readBack(next))
  }

  /**
   * The block is spilled and then loaded writable into another instance; the load must consume the
   * whole buffer.
   */
  private def spilledAndLoaded[B <: ColumnBlockDS](b: ColumnBlockDS, into: B): B = {
    val out = new ByteArrayOutputStream
    b.spill(out)
    val buffer = ByteBuffer.wrap(out.toByteArray)
    into.setColumnMetrics(new ColumnMetrics)
    into.load(buffer, true)
    assertEquals(0, buffer.remaining)
    into
  }

  @Test
  def columnBlocksKeepTheirValuesThroughSpillAndLoad(): Unit = {
    val d = new HashDictionaryColumnBlockDS
    d.setColumnMetrics(new ColumnMetrics)
    d.initBuilder()
    // Offset 1 and length 2 of "xaby" store "ab", so slices are read from the given offset.
    d.put("xaby".getBytes, 1, 2)
    d.put("abc".getBytes, 0, 3)
    // loaded writable with values of two lengths, then given more values of one length
    val w = spilledAndLoaded(d, new HashDictionaryColumnBlockDS)
    w.put("cd".getBytes, 0, 2)
    w.put("ab".getBytes, 0, 2)
    w.close()
    val c = spilledAndLoaded(w, new HashDictionaryColumnBlockDS)
    // The loaded values keep their row order after the new puts, and "ab" appears twice.
    assertEquals(List("ab", "abc", "cd", "ab"), (0 until 4).map(i => new String(c.get(i).toArray)).toList)

    // a closed radix-trie block without keys
    val r = new RadixTrieColumnBlockDS
    r.setColumnMetrics(new ColumnMetrics)
    r.initBuilder()
    r.close()
    spilledAndLoaded(r, new RadixTrieColumnBlockDS)
  }

  @Test
  def lengthPrefixedBytesFollowTheirPrefix(): Unit = {
    val bos = new FastByteArrayOutputStream()
    BytesUtils.writeBytes(bos, "xabc".getBytes, 1, 3)
    BytesUtils.writeBytes(bos, "de".getBytes, 0, 2)
    // Each array is written after its length as a 4-byte big-endian prefix, with no separator
    // between entries.
    assertArrayEquals(Array[Byte](0, 0, 0, 3, 'a', 'b', 'c', 0, 0, 0, 2, 'd', 'e'), Arrays.copyOf(bos.array, bos.length))
  }
}
