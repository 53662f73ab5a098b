// Stand-in for the modified Spark's BlockManagerMaster: asks the master actor to register a block manager, to list them, and (removeBlocksWithLocation, the modified Spark's) to have blocks removed by the managers that hold them.
package org.apache.spark.storage

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout
import org.apache.spark.{Logging, SparkConf}
import org.apache.spark.storage.BlockManagerMessages._

import scala.concurrent.Await
import scala.concurrent.duration._

class BlockManagerMaster(var driverActor: ActorRef, conf: SparkConf) extends Logging {
  private val timeout = Timeout(conf.getLong("spark.akka.askTimeout", 30).seconds)

  private def askDriverWithReply[T](message: Any): T =
    Await.result(driverActor.ask(message)(timeout), timeout.duration).asInstanceOf[T]

  def registerBlockManager(blockManagerId: BlockManagerId, slaveActor: ActorRef): Unit =
    askDriverWithReply[Boolean](RegisterBlockManager(blockManagerId, slaveActor))

  def getAllBlockManagers: Array[BlockManagerId] =
    askDriverWithReply[Array[BlockManagerId]](GetAllBlockManagers)

  // Each listed block manager's slave actor is sent RemoveBlocks with its blocks; the removal
  // itself runs later on the slave actors.
  def removeBlocksWithLocation(locations: Seq[(BlockManagerId, Seq[BlockId])]): Unit =
    askDriverWithReply[Boolean](RemoveBlocksWithLocation(locations))
}
