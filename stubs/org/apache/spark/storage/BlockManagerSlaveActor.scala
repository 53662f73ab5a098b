// Stand-in for the host Spark's BlockManagerSlaveActor: a block manager's actor that the master's messages go to; the subclass says what it does with them (receiveWithLogging), doAsync answers from another thread.
package org.apache.spark.storage

import akka.actor.{Actor, ActorRef, Status}
import org.apache.spark.{Logging, MapOutputTracker}

import scala.concurrent.Future
import scala.util.{Failure, Success}

abstract class BlockManagerSlaveActor(blockManager: BlockManager, mapOutputTracker: MapOutputTracker)
  extends Actor with Logging {

  def receiveWithLogging: Receive

  override def receive: Receive = receiveWithLogging

  protected def doAsync[T](actionMessage: String, responseActor: ActorRef)(body: => T): Unit = {
    val future = Future {
      logDebug(actionMessage)
      body
    }(context.dispatcher)
    future.onComplete {
      case Success(response) =>
        responseActor ! response
      case Failure(t) =>
        logError("Error in " + actionMessage, t)
        responseActor ! Status.Failure(t)
    }(context.dispatcher)
  }
}
