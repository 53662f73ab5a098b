/*
 * Pairs a block id with an optional table filter, null by default; toString shows only the block
 * id.
 */
package io.zennenex.holodesk.metastore

import org.apache.spark.storage.HolodeskBlockId

class HolodeskBlockInfo(val blockId: HolodeskBlockId,
                        val tableFilter: TableFilter = null) extends Serializable {
  override def toString(): String = {
    blockId.toString
  }
}
