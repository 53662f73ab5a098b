package org.apache.spark.storage

import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common.{Column, RowResult, Table}
import io.zennenex.holodesk.filter.{BytesTuple, FilterRanges}
import io.zennenex.holodesk.metastore._
import io.zennenex.holodesk.serde.{HolodeskSerde, HolodeskType}
import io.zennenex.holodesk.storage.ds.column.block.RowBlockDS
import io.zennenex.holodesk.storage.ds.iterator.HdfsByteBufferIterator
import io.zennenex.holodesk.storage.ds.segment.Segment.OpenMode
import io.zennenex.holodesk.storage.ds.segment.{Segment, WritableAppendOnlySegment}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.FileUtil
import org.apache.spark.network.{BufferMessage, ConnectionManager}
import org.apache.spark.rdd.HolodeskLocalTableRDD
import org.apache.spark.{SparkConf, SparkContext, SparkEnv}
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConversions._

class RemoteReadTest {
  import TestExecutors.{exec1, exec2}

  private val sc = new SparkContext(new SparkConf)
  private def metaMaster = HolodeskMeta.getHolodeskMetaMaster()
  private def bm(env: SparkEnv) = env.blockManager.asInstanceOf[HolodeskBlockManager]
  private def int(i: Int) = HolodeskSerde.serialize(i, HolodeskType.INT)

  // a: INT, indexed, the row number; b: STRING; c: STRING, never read back by the scans
  private def createTable(name: String): Table = metaMaster.createOrGetTable(name,
    Array(new Column(true, -1, "a"), new Column(false, -1, "b"), new Column(false, -1, "c")), createTable = true)

  // As the engine: the writer of split idx on the current executor, opened and fed serialized rows
  private def put(seg: WritableAppendOnlySegment, table: Table, rows: Range): Unit = {
    seg.init(new Configuration(), OpenMode.RA)
    seg.initBuilder(table.getColumnType)
    rows.foreach(i => seg.put(Array(int(i), HolodeskSerde.serialize("v" + i, HolodeskType.STRING),
      HolodeskSerde.serialize("pad" + i, HolodeskType.STRING))))
  }

  private def commit(table: Table, env: SparkEnv, infos: Seq[HolodeskBlockInfo]): Unit = {
    val blockIndex = metaMaster.createInsertSession(sc)
    blockIndex += ((bm(env).blockManagerId, infos))
    metaMaster.closeInsertSession(table, blockIndex, metaMaster)
  }

  // Rows (a, b, c not read) of the table scanned by a task on env
  private def scan(table: Table, env: SparkEnv, filters: Seq[util.HashMap[Integer, FilterRanges]] = null,
                   forceRemote: Boolean = false): Seq[(Any, String, Boolean)] = {
    SparkEnv.set(env)
    val rdd = new HolodeskLocalTableRDD(sc, table, null, Array(true, true, false), filters, metaMaster)
    rdd.setRemoteReadForceOpen(forceRemote)
    sc.runJob(rdd, (it: Iterator[Object]) => it.map { o =>
      val r = o.asInstanceOf[RowResult]
      (HolodeskSerde.deserialize(r.data(0), HolodeskType.INT),
        HolodeskSerde.deserialize(r.data(1), HolodeskType.STRING).toString, r.data(2) == null)
    }.toList).flatten.toSeq.sortBy(_._1.asInstanceOf[Int])
  }

  @Test(timeout = 60000)
  def remoteReadFetchesEachRowBlockOfAnotherExecutorsBlock(): Unit = {
    SparkEnv.set(exec1)
    val meta = HolodeskMeta.getHolodeskMeta()
    val table = createTable("remote_read_t")
    val m = RowBlockDS.MaxRecords
    // split 0: block A gets three row blocks and is rolled over to block B, whose writer is
    // closed and then reopened to append one more row block
    val idx = meta.getFreeIdx(table)
    val (infoA, segA) = meta.createTableSegmentWriter(table, idx)
    put(segA, table, 0 until 2 * m + 100)
    val (infoB, segB) = meta.closeAndCreateNewSegment(table, segA, idx)
    put(segB, table, 2 * m + 100 until 2 * m + 200)
    meta.closeSegment(table, segB, infoB, idx)
    val idx2 = meta.getFreeIdx(table)
    val (infoB2, segB2) = meta.createTableSegmentWriter(table, idx2)
    assertEquals(infoB.blockId, infoB2.blockId)
    put(segB2, table, 2 * m + 200 until 2 * m + 300)
    meta.closeSegment(table, segB2, infoB2, idx2)
    commit(table, exec1, Seq(infoA, infoB))
    assertEquals(3, infoA.blockId.blockNum)
    assertEquals(2, infoB.blockId.blockNum)
    assertFalse(bm(exec2).isHolodeskBlockExisted(infoA.blockId))

    // a from 2m - 5 to the end but the last 5: the end of A's second row block, all of A's third and of B
    val f = new util.HashMap[Integer, FilterRanges]()
    f.put(0, new FilterRanges(new BytesTuple(int(2 * m - 5), true, int(2 * m + 295), false)))
    val expected = (2 * m - 5 until 2 * m + 295).map(i => (i, "v" + i, true))
    assertEquals(expected, scan(table, exec1, Seq(f)))
    assertEquals(expected, scan(table, exec2, Seq(f)))
    assertEquals(expected, scan(table, exec1, Seq(f), forceRemote = true))
    // the scan's flag stays with its own reads: the block manager still reads the local block
    // locally, in one buffer for B's two row blocks
    val bms = Seq(bm(exec1).blockManagerId)
    assertEquals(1, bm(exec1).getHolodeskByteBuffer(table, infoB.blockId, bms, null)._1.size)
    // forced, the local block goes through the fetcher, one request per row block, so as two
    // buffers; repeated, as a fast reply may chain the next request before the first send returns
    for (_ <- 1 to 300) assertEquals(2, bm(exec1).getHolodeskByteBuffer(table, infoB.blockId, bms, null, forceRemote = true)._1.size)

    // a block that no holder has, in a table without checkpoint
    SparkEnv.set(exec2)
    try {
      bm(exec2).getHolodeskByteBuffer(table, new HolodeskBlockId("remote_read_t", 1L, 1), bms, null)
      fail("read a block that nobody holds")
    } catch {
      case e: HolodeskException => assertTrue(e.getMessage, e.getMessage.contains("not found"))
    }
  }

  @Test(timeout = 60000)
  def aHoldersErrorFlagFailsTheRemoteRead(): Unit = {
    SparkEnv.set(exec1)
    // a holder that has the block when asked, but whose block is gone when its row block is asked for
    val holder = new ConnectionManager("host3")
    holder.onReceiveMessage((msg, _) => Some(new HolodeskBlockMessageArray(
      HolodeskBlockMessageArray.fromBufferMessage(msg.asInstanceOf[BufferMessage]).map { m =>
        if (m.getType == HolodeskBlockMessage.TYPE_GET_IS_HOLODESK_BLOCK_EXISTED)
          HolodeskBlockMessage.fromGotIsHolodeskBlockExisted(GotIsHolodeskBlockExisted(m.getId, true))
        else BlockMessage.fromGotBlock(GotBlock(m.getId, ByteBuffer.wrap(Array(Segment.SEGMENT_ERROR_FLAG))))
      }).toBufferMessage))
    val id = new HolodeskBlockId("remote_gone_t", 1L, 3, 0, -1, 1)
    val iter = new HolodeskBlockRemoteFetcherIterator(bm(exec1), id, Seq(BlockManagerId("3", -1, "host3", holder.id.port, 0)))
    assertTrue(iter.initialize())
    assertTrue(iter.hasNext)
    try {
      iter.next()
      fail("read a row block that its holder no longer has")
    } catch {
      case e: HolodeskException => assertTrue(e.getMessage, e.getMessage.contains("doesn't exist"))
    } finally holder.stop()
  }

  @Test(timeout = 60000)
  def checkpointRecoveryFollowsTheTablesPolicy(): Unit = {
    SparkEnv.set(exec1)
    val meta = HolodeskMeta.getHolodeskMeta()
    val table = createTable("remote_checkpoint_t")
    val cp = Files.createTempDirectory("holodesk-cp").toFile
    table.setCheckPointRootPath("file://" + cp.getAbsolutePath)
    val idx = meta.getFreeIdx(table)
    val (info, seg) = meta.createTableSegmentWriter(table, idx)
    put(seg, table, 0 until RowBlockDS.MaxRecords + 100)
    meta.closeSegment(table, seg, info, idx)
    commit(table, exec1, Seq(info))
    val expected = scan(table, exec1)
    assertEquals(RowBlockDS.MaxRecords + 100, expected.size)

    val file = bm(exec1).getLocalFile(info.blockId).get
    val length = file.length
    assertTrue(file.delete())
    // no holder can give the block: read from the checkpoint, recovered where the policy allows
    def readFromCheckpoint(env: SparkEnv, policy: HolodeskRecoveryPolicy, recovered: Boolean): Unit = {
      table.setRecoveryPolicy(policy)
      assertEquals(expected, scan(table, env))
      assertEquals(recovered, bm(env).isHolodeskBlockExisted(info.blockId))
      if (recovered) assertEquals(length, bm(env).getLocalFile(info.blockId).get.length)
    }
    readFromCheckpoint(exec1, NoRecovery(), recovered = false)
    readFromCheckpoint(exec2, RecoverySameNode(), recovered = false)
    readFromCheckpoint(exec2, RecoveryAnyNode(), recovered = true)
    readFromCheckpoint(exec1, RecoverySameNode(), recovered = true)
    // the recovered block is read locally, without the checkpoint
    assertTrue(FileUtil.fullyDelete(cp))
    assertEquals(expected, scan(table, exec1))
  }

  @Test(timeout = 60000)
  def aCheckpointReadSettlesItsRecoveryOnceAndOnlyWhole(): Unit = {
    SparkEnv.set(exec1)
    val b = bm(exec1)
    val id = new HolodeskBlockId("remote_recover_t", 1L, 1)
    val record = Array[Byte](0, 0, 0, 2, 7, 7)
    def checkpoint(bytes: Array[Byte]): String = {
      val dir = Files.createTempDirectory("holodesk-cp").toFile
      Files.write(new File(dir, "1").toPath, bytes)
      dir.getAbsolutePath
    }
    def recover(dir: String) = new HdfsByteBufferIterator(dir, null, b.getRecoveringFile(b.createRecoveryHolodeskBlock(id)), b, id)

    // the second record is cut short: the read fails and no block is left behind
    val cut = recover(checkpoint(record ++ record.take(4)))
    assertTrue(cut.hasNext)
    cut.next()
    try {
      cut.next()
      fail("read a record cut short")
    } catch {
      case _: RuntimeException =>
    }
    assertEquals(None, b.getLocalFile(id))

    // a reader asking again after its end leaves a later recovery of the block to finish alone
    val dir = checkpoint(record)
    val first = recover(dir)
    assertTrue(first.hasNext)
    first.next()
    assertFalse(first.hasNext)
    assertTrue(b.getLocalFile(id).get.delete())
    val second = recover(dir)
    assertFalse(first.hasNext)
    assertFalse(b.isHolodeskBlockExisted(id))
    assertTrue(second.hasNext)
    second.next()
    assertFalse(second.hasNext)
    assertEquals(record.length, b.getLocalFile(id).get.length)
  }
}
