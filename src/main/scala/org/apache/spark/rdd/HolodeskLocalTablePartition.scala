/*
 * A Spark partition that names one Holodesk block, the block managers holding it, and its index.
 */
package org.apache.spark.rdd

import org.apache.spark.storage.{BlockManagerId, HolodeskBlockId}
import org.apache.spark.Partition

class HolodeskLocalTablePartition(val bms: Seq[BlockManagerId], val blockId: HolodeskBlockId, val _index: Int)
  extends Partition {
  override def index: Int = _index
}
