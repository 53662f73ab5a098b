/*
 * Checks how HolodeskBlockManager creates block files and answers existence checks on exec1.
 * @Before makes exec1 current because other tests switch the JVM-wide SparkEnv. A recovering
 * marker file hides its block until the marker is older than the recovery timeout.
 */
package org.apache.spark.storage

import java.util.UUID

import io.zennenex.holodesk.storage.ds.segment.Segment
import org.apache.spark.SparkEnv
import org.junit.Assert._
import org.junit.{Before, Test}

class HolodeskBlockManagerTest {
  @Before
  def current(): Unit = SparkEnv.set(TestExecutors.exec1)

  /**
   * A def, so each use fetches the block manager of whichever env is current.
   */
  def bm = HolodeskBlockManager.getHolodeskBlockManager()

  @Test
  def newBlocksAndMissingBlock(): Unit = {
    val (id1, f1) = bm.createNewHolodeskBlock("bm_blocks")
    val (id2, f2) = bm.createNewHolodeskBlock("bm_blocks")
    assertNotEquals(id1, id2)
    assertNotEquals(f1, f2)
    assertEquals(1, id1.blockManagerId)
    assertTrue(f1.isFile && bm.isHolodeskBlockExisted(id1))
    val missing = new HolodeskBlockId("bm_blocks", 1L, 1)
    assertFalse(bm.isHolodeskBlockExisted(missing))
    // A missing block gives a one-byte buffer holding only the error flag instead of throwing.
    val buf = bm.getLocalHolodeskByteBuffer(missing, 0, -1, null, UUID.randomUUID())
    assertEquals((1, Segment.SEGMENT_ERROR_FLAG), (buf.remaining, buf.get(0)))
  }

  @Test
  def recoveryFileCountsUntilTimeout(): Unit = {
    val (id, _) = bm.createNewHolodeskBlock("bm_recovery")
    val rec = bm.getRecoveringFile(id)
    assertTrue(rec.createNewFile())
    assertTrue(bm.isInRecovering(id))
    assertFalse(bm.isHolodeskBlockExisted(id))
    // Moving the marker's time 1000 ms past the timeout makes it stale, so the block counts as
    // existing again.
    assertTrue(rec.setLastModified(System.currentTimeMillis() - bm.holodeskSegmentRecoveryTimeout - 1000))
    assertFalse(bm.isInRecovering(id))
    assertTrue(bm.isHolodeskBlockExisted(id))
  }
}
