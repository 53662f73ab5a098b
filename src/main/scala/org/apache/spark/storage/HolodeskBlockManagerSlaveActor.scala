/*
 * Actor that answers block manager messages by handing each one to the local BlockManager or
 * MapOutputTracker. Single and multiple block removals run inline and send nothing back. RDD,
 * shuffle and broadcast removals run through doAsync with the current sender. Status and
 * matching-ID queries reply to the sender at once.
 */
package org.apache.spark.storage

import org.apache.spark.MapOutputTracker
import org.apache.spark.storage.BlockManagerMessages._

private[spark]
class HolodeskBlockManagerSlaveActor(
                               blockManager: BlockManager,
                               mapOutputTracker: MapOutputTracker)
  extends BlockManagerSlaveActor(blockManager, mapOutputTracker){

  override def receiveWithLogging = {
    case RemoveBlock(blockId) =>
      blockManager.removeBlock(blockId)

    case RemoveBlocks(blockIds) =>
      blockIds.foreach(blockManager.removeBlock(_))

    case RemoveRdd(rddId) =>
      doAsync[Int]("removing RDD " + rddId, sender) {
        blockManager.removeRdd(rddId)
      }

    case RemoveShuffle(shuffleId) =>
      doAsync[Boolean]("removing shuffle " + shuffleId, sender) {
        // The tracker can be null; then only the block manager's shuffle data is removed.
        if (mapOutputTracker != null) {
          mapOutputTracker.unregisterShuffle(shuffleId)
        }
        blockManager.shuffleBlockManager.removeShuffle(shuffleId)
      }

    case RemoveBroadcast(broadcastId, removeFromDriver) =>
      doAsync[Int]("removing broadcast " + broadcastId, sender) {
        blockManager.removeBroadcast(broadcastId, removeFromDriver)
      }

    case GetBlockStatus(blockId, _) =>
      sender ! blockManager.getStatus(blockId)

    case GetMatchingBlockIds(filter, _) =>
      sender ! blockManager.getMatchingBlockIds(filter)

  }
}
