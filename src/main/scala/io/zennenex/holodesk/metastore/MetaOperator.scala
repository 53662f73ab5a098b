/*
 * Defines meta operations; a block commit pairs a block manager id with a block id, and its
 * equality ignores the manager id.
 */
package io.zennenex.holodesk.metastore

import org.apache.spark.storage.{BlockManagerId, HolodeskBlockId}

abstract class MetaOperator

case class BlockCommitOperator(blockManagerId: BlockManagerId, blockId: HolodeskBlockId) extends MetaOperator {

  override def equals(o: scala.Any): Boolean = o match {
    case that: BlockCommitOperator =>
      that.blockId == this.blockId &&
        that.blockId.length == this.blockId.length &&
        that.blockId.blockNum == this.blockId.blockNum
    case _ =>
      false
  }

  /**
   * Hashes on blockId alone, so operators that are equal also share a hash.
   */
  override def hashCode(): Int = blockId.hashCode()
}
