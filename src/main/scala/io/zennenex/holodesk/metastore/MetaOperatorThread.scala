package io.zennenex.holodesk.metastore

import java.util.concurrent.LinkedBlockingQueue

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.utils.ZKUtils
import org.apache.spark.Logging
import org.apache.spark.storage.{HolodeskBlockId, BlockManagerId}
import org.apache.zookeeper.{CreateMode, KeeperException, ZooDefs, Op}

import scala.collection.mutable.HashSet

class MetaOperatorThread(val master: GlobalMetaMaster) extends Thread with Logging {
  var lastUpdateTime = 0L
  val operatorList = new HashSet[MetaOperator]()
  private val operatorQueue = new LinkedBlockingQueue[MetaOperator]()

  this.setDaemon(true)
  this.setName("Holodesk Meta Operator")

  override def run() = {
    var interrupted = false

    while (! interrupted) {
      try {
        // take blocks until at least one operator arrives, so multi never gets an empty batch. An
        // interrupt while waiting here ends the loop.
        operatorList += operatorQueue.take()
        // Drain whatever else is queued so it is committed in the same batch
        while (!operatorQueue.isEmpty) {
          println("Find a operator ")
          operatorList += operatorQueue.poll()
        }
        val currentTime = System.currentTimeMillis()
        val toOp: MetaOperator => Op = {
            case BlockCommitOperator(blockManagerId: BlockManagerId,
                                    blockId: HolodeskBlockId) =>
              val path = ZKUtils.getTableDeltaNodename(blockId.tableName) +
                "/" + ZKUtils.encodingBMTuple(blockManagerId, blockId)
              // TODO Handle whole cluster broken
              Op.create(path, Array[Byte](), ZooDefs.Ids.OPEN_ACL_UNSAFE,
                CreateMode.PERSISTENT)
            case _ => throw new HolodeskException("Unsupported operator")
        }
        try {
          // multi commits the batch atomically: if any create fails, for example because the node
          // already exists, none of the batch is written. Each operator is then committed alone: one
          // whose node exists was committed before, one that lost the connection or session is
          // queued again. The finally then clears the list.
          master.zookeeper.multi(operatorList.map(toOp))
        } catch {
          case e: InterruptedException => throw e
          case e: Throwable => log.warn(e.getMessage)
            operatorList.foreach(o => try master.zookeeper.multi(Seq(toOp(o))) catch {
              case _: KeeperException.NodeExistsException =>
              case _: KeeperException.ConnectionLossException | _: KeeperException.SessionExpiredException =>
                operatorQueue.add(o)
              case e: KeeperException => log.warn(e.getMessage)
            })
        } finally {
          lastUpdateTime = currentTime
          operatorList.clear()
        }
      } catch {
        case interrupt: InterruptedException =>
          interrupted = true
        case e: Throwable => log.warn(e.getStackTraceString)
      }
    }
    println("Exit meta operator thread")
  }

  def addOperator(metaOperator: MetaOperator): Unit = operatorQueue add metaOperator

}
