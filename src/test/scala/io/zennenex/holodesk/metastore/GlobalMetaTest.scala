package io.zennenex.holodesk.metastore

import java.io.{DataOutputStream, File}
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue

import io.zennenex.holodesk.common.Column
import io.zennenex.holodesk.utils.{HolodeskBlockReader, ZKUtils}
import org.apache.curator.test.TestingServer
import org.apache.spark.storage.{BlockManagerId, HolodeskBlockId, HolodeskBlockManager, TestExecutors}
import org.apache.spark.SparkEnv
import org.apache.zookeeper.data.Stat
import org.apache.zookeeper.{CreateMode, KeeperException, Op, ZooDefs}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}

import scala.collection.JavaConversions._
import scala.collection.mutable.{HashMap, HashSet}

// The ZooKeeper metastore against a real server in this JVM. The metastore's singletons (the
// global master, ZKUtils' table watcher) are JVM-wide, so one server, one executor and one master A
// serve every test here; each test uses its own tables.
object GlobalMetaTest {
  var server: TestingServer = _
  var env: SparkEnv = _
  var a: GlobalMetaMaster = _
  val tableEvents = new LinkedBlockingQueue[Seq[String]]()

  @BeforeClass def start(): Unit = {
    server = new TestingServer(true)
    env = TestExecutors.exec1
    SparkEnv.set(env)
    // The root watcher captures the callback on the first initHolodesk.
    ZKUtils.setHolodeskTableWatcherCallBack(l => tableEvents.add(l.toList))
    a = HolodeskMeta.getHolodeskMetaMaster(HolodeskMeta.GlobalMeta, server.getConnectString)
      .asInstanceOf[GlobalMetaMaster]
    // A keeps its locks fresh, so another master never takes them as timed out.
    a.setHoldWriteLock(true)
  }

  @AfterClass def stop(): Unit = {
    // Held lock nodes are deleted while the server still runs.
    Locker.lockerPool.values.foreach(_.close())
    server.close()
  }
}

class GlobalMetaTest {
  import GlobalMetaTest._

  val cols = Array(new Column(false, -1, "a"), new Column(true, -1, "b"))

  def bm: BlockManagerId = env.blockManager.blockManagerId

  def waitFor(cond: => Boolean): Boolean = {
    val end = System.currentTimeMillis + 5000
    while (!cond && System.currentTimeMillis < end) Thread.sleep(20)
    cond
  }

  def block(t: String, time: Long, endTime: Long = 0L) =
    new HolodeskBlockInfo(new HolodeskBlockId(t, time, 1, 0, -1, 2, endTime))

  @Test
  def tablesAndLocks(): Unit = {
    val b = new GlobalMetaMaster(server.getConnectString)
    assertNotNull(a.createOrGetTable("Orders", cols, createTable = true))
    assertNotNull(a.createStreamingTable("Ticks", cols, timeWindow = 60000, windowTimeout = 30000))
    assertTrue(b.isTableExists("ORDERS"))
    val t = b.createOrGetTable("orders")
    assertEquals(Seq("a", "b"), t.columns.map(_.columnName).toSeq)
    assertTrue(t.columns(1).isIndexed)
    assertEquals(60000L, b.createOrGetTable("TICKS").getWindow)
    assertTrue(Set("orders", "ticks").subsetOf(b.listTable().map(_.name).toSet))

    // A holds the lock from creating the table: B can neither update the table nor lock it.
    assertFalse(b.updateTable(t))
    assertNull(b.getWLock("orders"))
    a.freeWLock("Orders")
    assertTrue(b.updateTable(t))
    assertTrue(b.acquireWLock("ORDERS"))

    // B does not keep its lock fresh: once its node is older than the timeout, A frees it and locks.
    Thread.sleep(400)
    ZKUtils.freeTimeoutLock(a.zookeeper, "orders", 100)
    assertTrue(a.acquireWLock("orders"))
    assertFalse(ZKUtils.isWLockOwner(b.zookeeper, "orders", b.getWLock("orders")))
    // B's failed acquire drops its stale token, so B's writes find no token.
    assertFalse(b.acquireWLock("orders"))
    assertNull(b.getWLock("orders"))
    // A's held lock node vanishes (as when its session expires): A's lock keeper goes on.
    a.zookeeper.delete(ZKUtils.getTableWLockerNodename("orders", a.getWLock("orders")), -1)
    Thread.sleep(1500)
    assertTrue(Locker.getLocker(a.zookeeper).thread.isAlive)
  }

  @Test
  def blockMetaOfAnotherMaster(): Unit = {
    // B holds the lock and writes a block while A waits for it in updateBlockIds: A keeps B's block.
    val b = new GlobalMetaMaster(server.getConnectString)
    a.createOrGetTable("Race", cols, createTable = true)
    a.freeWLock("race")
    assertTrue(b.acquireWLock("race"))
    val Seq(b1, b2) = Seq(1L, 2L).map(block("race", _))
    val t = new Thread(new Runnable { def run(): Unit = a.updateBlockIds("race", bm, Seq(b1)) })
    t.start()
    Thread.sleep(300)
    ZKUtils.updateBlockMeta(b.zookeeper, "race", b.getWLock("race"), HashMap(bm -> HashSet(b2.blockId)))
    b.freeWLock("race")
    t.join()
    assertEquals(Set(b1.blockId, b2.blockId), a.getTableBlockIndex("race")(bm).toSet)
  }

  @Test
  def blockMeta(): Unit = {
    a.createOrGetTable("Blk", cols, createTable = true)
    val ghost = BlockManagerId("9", -1, "ghost", 1, 1)
    val Seq(b1, b2, b3, b4) = Seq(1L, 2L, 3L, 4L).map(block("blk", _))
    a.updateBlockIds("BLK", bm, Seq(b1, b2))
    a.updateBlockIds("blk", ghost, Seq(b3))
    a.updateBlockIds("blk", BlockManagerId("8", -1, "ghost2", 1, 1), Seq(b4))
    a.deleteBlocks("Blk", bm, Seq(b1))
    val invalid = BlockManagerId.createInvalidBlockManagerId
    // Blocks of two hosts with no block manager are both found, under the invalid id.
    assertEquals(Map(bm -> Set(b2.blockId), invalid -> Set(b3.blockId, b4.blockId)),
      a.getTableBlockIndex("blk").mapValues(_.toSet).toMap)

    // A block being removed is hidden while the blocks/deleted node lists it.
    val buffer = new java.io.ByteArrayOutputStream
    val out = new DataOutputStream(buffer)
    out.writeInt(HolodeskBlockReader.HOLODESK_MAGIC_NUMBER)
    out.writeLong(2L); out.writeInt(1); out.writeInt(0); out.writeInt(-1); out.writeInt(2); out.writeLong(0L)
    val deleted = ZKUtils.getTableBlockDeleteNodename("blk")
    a.zookeeper.create(deleted, buffer.toByteArray, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT)
    assertEquals(Set(), a.getTableBlockIndex("blk")(bm).toSet)
    a.zookeeper.delete(deleted, -1)
    assertEquals(Set(b2.blockId), a.getTableBlockIndex("blk")(bm).toSet)
    ZKUtils.removeBlockFromMeta(a.zookeeper, "blk", a.getWLock("blk"), Set(b2.blockId))
    assertNull(a.zookeeper.exists(deleted, false))
    assertEquals(Set(), a.getTableBlockIndex("blk")(bm).toSet)

    // Window 2 s, timeout 1 s: a block that ended 2.5 s ago is stored but no longer read, one that
    // ended 10 s ago is dropped from the node and from its executor.
    a.createStreamingTable("Win", cols, timeWindow = 2000, windowTimeout = 1000)
    val now = System.currentTimeMillis
    val (oldId, oldFile) = HolodeskBlockManager.getHolodeskBlockManager().createNewHolodeskBlock("win")
    oldId.endTime = now - 10000
    a.updateBlockIds("win", bm, Seq(block("win", 1L, now), block("win", 2L, now - 2500),
      new HolodeskBlockInfo(oldId)))
    assertEquals(Set(block("win", 1L).blockId), a.getTableBlockIndex("win")(bm).toSet)
    assertTrue(waitFor(!oldFile.exists))
  }

  @Test
  def deltaCommits(): Unit = {
    val meta = HolodeskMeta.getHolodeskMeta(HolodeskMeta.GlobalMeta).asInstanceOf[GlobalMeta]
    meta.initUpdatingThread(a)
    // A creates the table, holds its write lock and so merges its delta nodes.
    a.createOrGetTable("Dlt", cols, createTable = true)
    val blocks = Seq(block("dlt", 1L), block("dlt", 2L))
    meta.updateBlockId(bm, blocks)
    assertTrue(waitFor(a.getTableBlockIndex("dlt").get(bm).exists(_.size == 2)))
    assertEquals(blocks.map(_.blockId).toSet, a.getTableBlockIndex("dlt")(bm).toSet)
    assertTrue(waitFor(a.zookeeper.getChildren(ZKUtils.getTableDeltaNodename("dlt"), false).isEmpty))

    // Two commits of one block merged together: the longer range is kept.
    a.zookeeper.multi(Seq(10, 20).map(n => Op.create(ZKUtils.getTableDeltaNodename("dlt") + "/" +
      ZKUtils.encodingBMTuple(bm, new HolodeskBlockId("dlt", 3L, 1, 0, n, 2, 0L)), Array[Byte](),
      ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT)))
    assertTrue(waitFor(a.getTableBlockIndex("dlt")(bm).exists(_.millsTime == 3L)))
    assertEquals(20, a.getTableBlockIndex("dlt")(bm).find(_.millsTime == 3L).get.length)

    // A commit whose delta node exists already (unmerged: no one holds the lock) takes no other
    // commit of its batch with it.
    a.createOrGetTable("Dlx", cols, createTable = true)
    a.freeWLock("dlx")
    val Seq(x, y) = Seq(1L, 2L).map(block("dlx", _))
    val delta = ZKUtils.getTableDeltaNodename("dlx")
    a.zookeeper.create(delta + "/" + ZKUtils.encodingBMTuple(bm, x.blockId), Array[Byte](),
      ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT)
    meta.updateBlockId(bm, Seq(x, y))
    assertTrue(waitFor(a.zookeeper.getChildren(delta, false).size == 2))
  }

  @Test
  def wrapperOps(): Unit = {
    // multi keeps a create's data and mode, and checks the versions that setData, delete and check
    // expect; getData fills the stat it is given.
    val (zk, p) = (a.zookeeper, "/wrapper")
    zk.multi(Seq(Op.create(p, "v0".getBytes, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL)))
    assertArrayEquals("v0".getBytes, zk.getData(p, false, null))
    zk.setData(p, "v1".getBytes, 0)
    val stat = new Stat
    zk.getData(p, false, stat)
    assertEquals((1, true), (stat.getVersion, stat.getEphemeralOwner != 0))
    for (op <- Seq(Op.setData(p, "v2".getBytes, 0), Op.delete(p, 0), Op.check(p, 0)))
      try { zk.multi(Seq(op)); fail(op.toString) } catch { case _: KeeperException.BadVersionException => }
    assertArrayEquals("v1".getBytes, zk.getData(p, false, null))
    zk.multi(Seq(Op.check(p, 1), Op.delete(p, 1)))
    assertNull(zk.exists(p, false))
  }

  @Test
  def additionInfoAndWatchers(): Unit = {
    a.createOrGetTable("Info", cols, createTable = true)
    assertTrue(waitFor(tableEvents.exists(_.contains("info"))))

    val heard = new LinkedBlockingQueue[Option[String]]()
    a.writeAdditionInfo("INFO", "n1", "v1".getBytes, d => heard.add(Option(d).map(new String(_))))
    assertEquals("v1", new String(a.readAdditionInfo("info", "n1", null)))
    val b = new GlobalMetaMaster(server.getConnectString)
    b.writeAdditionInfo("info", "n1", "v2".getBytes, null)
    assertEquals(Some("v2"), heard.poll(5, java.util.concurrent.TimeUnit.SECONDS))
    b.deleteAdditionInfo("Info", "n1")
    assertEquals(None, heard.poll(5, java.util.concurrent.TimeUnit.SECONDS))
    assertNull(a.zookeeper.exists("/holodesk/info/n1", false))
  }

  @Test
  def drop(): Unit = {
    val table = a.createOrGetTable("Drp", cols, createTable = true)
    val cp = Files.createTempDirectory("zkcp").toFile
    table.setCheckPointRootPath("file://" + cp.getAbsolutePath)
    val cpTable = new File(cp, "drp")
    assertTrue(new File(cpTable, "b").mkdirs())
    val (id, file) = HolodeskBlockManager.getHolodeskBlockManager().createNewHolodeskBlock("drp")
    a.updateBlockIds("drp", bm, Seq(new HolodeskBlockInfo(id)))
    assertTrue(file.exists)

    a.dropTable("DRP")
    assertFalse(a.isTableExists("drp"))
    assertNull(a.zookeeper.exists(ZKUtils.getTableNodename("drp"), false))
    assertFalse(cpTable.exists)
    assertTrue(waitFor(!file.exists))
  }
}
