// Stand-in for the modified Spark's BlockManagerMessages: what the master actor and the slave actors are sent (RemoveBlocks being the modified Spark's), plus this stand-in's own registry messages.
package org.apache.spark.storage

import akka.actor.ActorRef

object BlockManagerMessages {
  // To a block manager's slave actor.
  case class RemoveBlock(blockId: BlockId)

  case class RemoveBlocks(blockIds: Seq[BlockId])

  case class RemoveRdd(rddId: Int)

  case class RemoveShuffle(shuffleId: Int)

  case class RemoveBroadcast(broadcastId: Long, removeFromDriver: Boolean)

  case class GetBlockStatus(blockId: BlockId, askSlaves: Boolean)

  case class GetMatchingBlockIds(filter: BlockId => Boolean, askSlaves: Boolean)

  // To the master actor.
  case class RegisterBlockManager(blockManagerId: BlockManagerId, slaveActor: ActorRef)

  case object GetAllBlockManagers

  case class RemoveBlocksWithLocation(locations: Seq[(BlockManagerId, Seq[BlockId])])
}
