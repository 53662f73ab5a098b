/*
 * These tests drive the metastore master and the per-executor metastore against the test
 * executor's block manager. They create blocks through the block manager and register them with
 * the master. They then check the master's per-block-manager block index, table lookup by name in
 * any case, and Java serialization of a table with its cube. They also cover window-timeout
 * expiry, dropping a table with its checkpoint directory and block files, and the per-split
 * segment writers that append to one block and then roll to a new one. Tests that delete blocks
 * poll until the block files are gone.
 */
package io.zennenex.holodesk.metastore

import java.io._
import java.nio.file.Files

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common.{Column, Table, TableUtilities}
import io.zennenex.holodesk.serde.{HolodeskSerde, HolodeskType}
import io.zennenex.holodesk.storage.ds.segment.Segment.OpenMode
import io.zennenex.holodesk.storage.ds.segment.WritableAppendOnlySegment
import org.apache.hadoop.conf.Configuration
import org.apache.spark.storage.{BlockManagerId, HolodeskBlockId, HolodeskBlockManager, TestExecutors}
import org.apache.spark.{SparkConf, SparkContext, SparkEnv}
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.collection.JavaConversions._
import scala.collection.mutable.HashMap

class LocalMetaTest {
  /**
   * Each test starts with SparkEnv set to the test executor exec1, and every master and bm lookup
   * below is made after that.
   */
  @Before
  def current(): Unit = SparkEnv.set(TestExecutors.exec1)

  def master = HolodeskMeta.getHolodeskMetaMaster()

  def bm = HolodeskBlockManager.getHolodeskBlockManager()

  /**
   * createNewHolodeskBlock returns a pair, and only its first element, a block id, is wrapped.
   */
  def newBlock(table: String) = new HolodeskBlockInfo(bm.createNewHolodeskBlock(table)._1)

  /**
   * The master's index is keyed by block manager id; turning its lists into sets lets the asserts
   * ignore order.
   */
  def index(table: String) = master.getTableBlockIndex(table).mapValues(_.toSet).toMap

  // Block files are removed by the slave actor, after the call that asked for it returns.
  def waitGone(file: File): Unit = {
    // The loop polls at most 100 times at 50 ms, so it waits about 5 seconds before failing.
    var n = 0
    while (file.exists && n < 100) { Thread.sleep(50); n += 1 }
    assertFalse(file + " still there", file.exists)
  }

  @Test
  def tableWithCubeSurvivesExternalization(): Unit = {
    val ids = HashMap("A" -> 0, "B" -> 1, "C" -> 2)
    // Column "x" is not in ids, so building the cube must throw HolodeskException.
    try { TableUtilities.getCube(ids, "a,x", false); fail() } catch { case _: HolodeskException => }
    val columns = Array(new Column(false, -1, "a"), new Column(true, -1, "b"), new Column(false, -1, "c"))
    // With ids A=0, B=1, C=2, the groups "c,a" and "a, b" map to column sets {2,0} and {0,1}; the
    // space after the comma is accepted.
    val t = master.createOrGetTable("Meta_Tables", columns, 60000, 30000,
      TableUtilities.getCube(ids, "c,a|a, b", false), createTable = true)
    // Lookups ignore case: the table is created as "Meta_Tables" and found as both upper and lower
    // case.
    assertTrue(master.isTableExists("META_TABLES"))
    assertSame(t, master.createOrGetTable("meta_tables"))
    assertTrue(master.listTable().contains(t))

    val bytes = new ByteArrayOutputStream
    val out = new ObjectOutputStream(bytes)
    out.writeObject(t)
    out.close()
    val r = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray)).readObject().asInstanceOf[Table]
    assertEquals("meta_tables", r.name)
    // A column flagged true prints as "(O)" and one flagged false as "(X)".
    assertEquals(Seq("a(X)", "b(O)", "c(X)"), r.columns.map(_.toString).toSeq)
    assertArrayEquals(t.getColumnType, r.getColumnType)
    assertEquals((60000L, 30000L), (r.getWindow, r.getWindowTimeout))
    // canCube ignores the order of the ids: {1,0} matches the group "a, b", but {1,2} matches
    // neither group.
    assertTrue(r.getCube.canCube(Array(0, 2)) && r.getCube.canCube(Array(1, 0)) && !r.getCube.canCube(Array(1, 2)))
  }

  @Test
  def insertSessionMergesReportsIntoBlockIndex(): Unit = {
    val t = master.createOrGetTable("meta_index", Array(new Column(false, -1, "a")), createTable = true)
    // This second block manager id gives the index two keys.
    val other = BlockManagerId("9", -1, "host9", 9, 0)
    val (a, b, c) = (newBlock("meta_index"), newBlock("meta_index"), newBlock("meta_index"))
    val session = master.createInsertSession(new SparkContext(new SparkConf))
    // Block c is reported between two reports from bm; the closed session still has to merge a and
    // b under one key.
    session += ((bm.blockManagerId, Seq(a)))
    session += ((other, Seq(c)))
    session += ((bm.blockManagerId, Seq(b)))
    master.closeInsertSession(t, session, master)
    assertEquals(Map(bm.blockManagerId -> Set(a.blockId, b.blockId), other -> Set(c.blockId)), index("META_INDEX"))
    master.deleteBlocks("meta_index", bm.blockManagerId, Seq(a))
    assertEquals(Set(b.blockId), index("meta_index")(bm.blockManagerId))

    // Addition info is keyed by table and name; it is written with mixed case and read back in
    // lower case.
    master.writeAdditionInfo("Meta_Index", "n1", Array[Byte](7), null)
    assertArrayEquals(Array[Byte](7), master.readAdditionInfo("meta_index", "n1", null))
    master.deleteAdditionInfo("meta_index", "n1")
    assertNull(master.readAdditionInfo("meta_index", "n1", null))
  }

  @Test
  def windowTimeoutDropsExpiredBlocks(): Unit = {
    master.createOrGetTable("meta_window", Array(new Column(false, -1, "a")), 1000, 1000, createTable = true)
    val (old, fresh) = (newBlock("meta_window"), newBlock("meta_window"))
    // The old block ends 5000 ms back, beyond both the 1000 ms window and the 1000 ms timeout; the
    // fresh one ends now.
    old.blockId.endTime = System.currentTimeMillis() - 5000
    fresh.blockId.endTime = System.currentTimeMillis()
    // The file is taken before the update, because after expiry the block may no longer resolve.
    val oldFile = bm.getLocalFile(old.blockId).get
    // The update drops the expired block from the index and has its file removed, but keeps the
    // fresh one.
    master.updateBlockIds("meta_window", bm.blockManagerId, Seq(old, fresh))
    assertEquals(Set(fresh.blockId), index("meta_window")(bm.blockManagerId))
    waitGone(oldFile)
    assertTrue(bm.isHolodeskBlockExisted(fresh.blockId))
  }

  @Test
  def dropTableRemovesBlocksAndCheckpoint(): Unit = {
    HolodeskMeta.getHolodeskMeta() // its block handlers on this executor, as when the engine writes
    val t = master.createOrGetTable("meta_drop", Array(new Column(false, -1, "a")), createTable = true)
    val cp = Files.createTempDirectory("cp").toFile
    t.setCheckPointRootPath("file://" + cp)
    assertTrue(new File(cp, "meta_drop/some_block").mkdirs())
    // Blocks recovered here from the checkpoint of another executor's blocks.
    val ids = (1 to 3).map(n => new HolodeskBlockId("meta_drop", n, 7))
    val files = ids.map(bm.createRecoveryHolodeskBlock)
    master.updateBlockIds("meta_drop", bm.blockManagerId, ids.map(new HolodeskBlockInfo(_)))
    // The table is dropped by its upper-case name, which removes its metadata, its checkpoint
    // directory and each recovered block file.
    master.dropTable("META_DROP")
    assertFalse(master.isTableExists("meta_drop"))
    assertFalse(new File(cp, "meta_drop").exists)
    files.foreach(waitGone)
    // A table with no blocks is dropped too, and so are blocks reported for a name with no table.
    master.createOrGetTable("meta_empty", Array(new Column(false, -1, "a")), createTable = true)
    master.dropTable("meta_empty")
    assertFalse(master.isTableExists("meta_empty"))
    // Deleting nothing under a name with no table still leaves an entry, and dropTable clears it;
    // after that, asking for its index throws.
    master.deleteBlocks("meta_none", bm.blockManagerId, Seq())
    master.dropTable("meta_none")
    try { master.getTableBlockIndex("meta_none"); fail() } catch { case _: HolodeskException => }
  }

  @Test
  def writersPerSplitAppendThenRoll(): Unit = {
    val meta = HolodeskMeta.getHolodeskMeta()
    val t = master.createOrGetTable("meta_writers",
      Array(new Column(false, -1, "k"), new Column(true, -1, "v")), createTable = true)
    def str(s: String) = HolodeskSerde.serialize(s, HolodeskType.STRING)
    // Each batch opens the writer in RA mode and builds for the table's types, then puts rows
    // whose key is "k" plus i mod 3 and whose value is "v" plus i.
    def write(w: (HolodeskBlockInfo, WritableAppendOnlySegment), rows: Range) = {
      w._2.init(new Configuration(), OpenMode.RA)
      w._2.initBuilder(t.getColumnType)
      rows.foreach(i => w._2.put(Array(str("k" + i % 3), str("v" + i))))
      w
    }
    // The block is read back through the block manager from this executor, keeping only the
    // decoded value column.
    def read(info: HolodeskBlockInfo) =
      bm.getHolodeskSegment(t, info.blockId, Seq(bm.blockManagerId), null, false)._1
        .getRowIterator(null, -1L, true, null).map(r => HolodeskSerde.deserialize(r.data(1), HolodeskType.STRING)).toList

    assertEquals(0, meta.getFreeIdx(t))
    val first = write(meta.createTableSegmentWriter(t, 0), 0 until 10)
    // Closing split 0's writer frees its index again, so the next writer for split 0 gets the same
    // block and appends to it.
    meta.closeSegment(t, first._2, first._1, 0)
    assertEquals(0, meta.getFreeIdx(t))
    val again = write(meta.createTableSegmentWriter(t, 0), 10 until 20)
    assertEquals(first._1.blockId, again._1.blockId)
    // Rolling closes the current block and returns a writer on a new block id.
    val rolled = meta.closeAndCreateNewSegment(t, again._2, 0)
    assertNotEquals(first._1.blockId, rolled._1.blockId)
    assertEquals(1, meta.getFreeIdx(t)) // index 0 is still written through
    write(rolled, 20 until 25)
    meta.closeSegment(t, rolled._2, rolled._1, 0)
    // The first block holds rows 0 to 19 in order, so the second batch was appended after the
    // first.
    assertEquals((0 until 20).map("v" + _), read(first._1))
    assertEquals((20 until 25).map("v" + _), read(rolled._1))
  }
}
