// Stand-in for the host Spark's BlockManagerWorker: answers the block messages that come to a block manager's ConnectionManager; its subclass parses the messages and says which it handles.
package org.apache.spark.storage

import org.apache.spark.Logging
import org.apache.spark.network.{ConnectionManagerId, Message}

abstract class BlockManagerWorker(blockManager: BlockManager) extends Logging {

  def onBlockMessageReceive(msg: Message, id: ConnectionManagerId): Option[Message]

  // No block message type is served by the base worker.
  def processBlockMessage(blockMessage: BlockMessage): Option[BlockMessage] = {
    logError("Unsupported block message " + blockMessage)
    None
  }
}
