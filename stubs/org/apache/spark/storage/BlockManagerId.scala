// Stand-in for the modified Spark's BlockManagerId: executorId, dockerId (-1 outside docker), host, port (its ConnectionManager's) and nettyPort; with the invalid id that stands for a block manager not found.
package org.apache.spark.storage

import org.apache.spark.SparkEnv

case class BlockManagerId(executorId: String, dockerId: Int, host: String, port: Int, nettyPort: Int) {
  def isBlockManagerInDocker: Boolean = dockerId >= 0

  def isInvalidBlockManagerId: Boolean = this == BlockManagerId.invalidBlockManagerId
}

object BlockManagerId {
  private val invalidBlockManagerId = BlockManagerId("<invalid>", -1, "<invalid>", -1, -1)

  def createInvalidBlockManagerId: BlockManagerId = invalidBlockManagerId

  // Whether the current executor's block manager runs in docker.
  def isBlockManagerInDocker: Boolean =
    SparkEnv.get != null && SparkEnv.get.blockManager.blockManagerId.isBlockManagerInDocker
}
