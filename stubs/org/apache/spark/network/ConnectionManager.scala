// Stand-in for the host Spark's ConnectionManager: one per block manager, delivering messages in-process between the managers of this JVM; the port is an in-process number, no socket is opened.
package org.apache.spark.network

import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import org.apache.spark.Logging
import org.apache.spark.util.Utils

import scala.concurrent.{Future, Promise}

class ConnectionManager(host: String) extends Logging {
  val id: ConnectionManagerId = ConnectionManagerId(host, ConnectionManager.lastPort.incrementAndGet())

  @volatile private var onReceiveCallback: (Message, ConnectionManagerId) => Option[Message] = null

  private val handleMessageExecutor = Utils.newDaemonCachedThreadPool("handle-message-" + id.port)

  ConnectionManager.managers.put(id, this)

  // Sets the handler of received messages; what it returns is the reply.
  def onReceiveMessage(callback: (Message, ConnectionManagerId) => Option[Message]): Unit = {
    onReceiveCallback = callback
  }

  /**
   * Delivers the message to the manager at connectionManagerId, whose handler runs on that
   * manager's threads. The future fails when no manager is there, when it has no handler, when the
   * handler throws or gives no reply, or when the reply is marked as an error.
   */
  def sendMessageReliably(connectionManagerId: ConnectionManagerId, message: Message): Future[Message] = {
    val promise = Promise[Message]()
    val target = ConnectionManager.managers.get(connectionManagerId)
    if (target == null) {
      promise.failure(new IOException("No connection manager at " + connectionManagerId))
    } else {
      target.receive(message, id, promise)
    }
    promise.future
  }

  private def receive(message: Message, from: ConnectionManagerId, promise: Promise[Message]): Unit = {
    handleMessageExecutor.execute(new Runnable {
      override def run(): Unit = {
        try {
          val callback = onReceiveCallback
          val reply = if (callback == null) None else callback(message, from)
          reply match {
            case Some(r) if r.hasError =>
              promise.failure(new IOException("Error reply from " + id + " to message " + message.id))
            case Some(r) =>
              r.ackId = message.id
              promise.success(r)
            case None =>
              promise.failure(new IOException("No reply from " + id + " to message " + message.id))
          }
        } catch {
          case e: Throwable =>
            logError("Error handling message from " + from, e)
            promise.failure(e)
        }
      }
    })
  }

  def stop(): Unit = {
    ConnectionManager.managers.remove(id)
    handleMessageExecutor.shutdown()
  }
}

object ConnectionManager {
  private val lastPort = new AtomicInteger(0)
  private val managers = new ConcurrentHashMap[ConnectionManagerId, ConnectionManager]()
}
