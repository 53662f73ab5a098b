// Stand-in for the host Spark's BlockManagerMasterActor: the registry of block managers and their slave actors; forwards block removals to the slave actors.
package org.apache.spark.storage

import akka.actor.{Actor, ActorRef}
import org.apache.spark.{Logging, SparkConf}
import org.apache.spark.scheduler.LiveListenerBus
import org.apache.spark.storage.BlockManagerMessages._

import scala.collection.mutable

class BlockManagerMasterActor(val isLocal: Boolean, conf: SparkConf, listenerBus: LiveListenerBus)
  extends Actor with Logging {

  private val slaveActors = new mutable.LinkedHashMap[BlockManagerId, ActorRef]

  /**
   * Only three messages are handled here, while Spark's master actor also takes heartbeats, block
   * updates, location queries and RDD, shuffle and broadcast removals.
   */
  override def receive: Receive = {
    case RegisterBlockManager(blockManagerId, slaveActor) =>
      logInfo("Registering block manager " + blockManagerId)
      slaveActors(blockManagerId) = slaveActor
      sender ! true

    case GetAllBlockManagers =>
      sender ! slaveActors.keys.toArray

    case RemoveBlocksWithLocation(locations) =>
      locations.foreach { case (blockManagerId, blockIds) =>
        slaveActors.get(blockManagerId) match {
          case Some(slaveActor) => slaveActor ! RemoveBlocks(blockIds)
          case None => logWarning("No block manager " + blockManagerId + " to remove blocks from")
        }
      }
      sender ! true
  }
}
