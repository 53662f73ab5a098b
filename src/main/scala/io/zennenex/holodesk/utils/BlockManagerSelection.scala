package io.zennenex.holodesk.utils

import org.apache.spark.storage.BlockManagerId

import scala.util.Random

/**
 * Picks the block manager that a remote read goes to.
 */
object BlockManagerSelection {
  /**
   * One of the valid holders, at random so that reads of a block spread over its holders; null
   * when none is valid.
   */
  def select(bms: Seq[BlockManagerId]): BlockManagerId = {
    val valid = bms.filterNot(_.isInvalidBlockManagerId)
    if (valid.isEmpty) null else valid(Random.nextInt(valid.length))
  }
}
