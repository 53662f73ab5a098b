/*
 * Uses ephemeral ZooKeeper nodes as writer locks: addNode creates a node and, when asked to hold
 * it, records it with its insertion time. Once start has run, a daemon thread wakes each second
 * and rewrites the data of recorded nodes older than Locker.Timeout. close, also run by a shutdown
 * hook, stops that thread, waits for it and then deletes every recorded node. start must come
 * first, since the locker begins closed.
 */
package io.zennenex.holodesk.metastore

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.utils.{ZKWrapper, ZKUtils}
import org.apache.spark.Logging
import org.apache.zookeeper._

import scala.collection.mutable

class WLocker(zk: ZKWrapper) extends Logging {
  type Node = String
  val locker = new mutable.HashMap[Node, Long]
  val failedList = new mutable.HashMap[Node, Long]
  /**
   * Begins closed, so addNode throws until start has been called.
   */
  var isClosed: Option[Boolean] = Option(true)
  var thread: Thread = _

  Runtime.getRuntime.addShutdownHook(new Thread(new Runnable {
    override def run(): Unit = close()
  }))

  def start(): Unit = {
    isClosed synchronized {
      // Only a closed locker spawns a keeper thread, so a second start is a no-op.
      if (isClosed.get) {
        val r = new Runnable {
          override def run(): Unit = {
            var interrupted = false
            while (!isClosed.get && !interrupted) {
              locker synchronized {
                val time = System.currentTimeMillis()
                val timeBytes = ZKUtils.currentTimeStamp()
                // Entries keep their insertion time, which is never updated. Once a node is older
                // than Locker.Timeout, its data is rewritten on every one-second pass. Version -1
                // matches any version. A node that vanished (its session expired) holds no lock
                // and is dropped; another failure waits for the next pass.
                locker.toList foreach (e => if (time - e._2 > Locker.Timeout) try zk.setData(e._1, timeBytes, -1) catch {
                  case _: KeeperException.NoNodeException => locker.remove(e._1)
                  case ex: KeeperException => log.warn("Can't refresh writer lock " + e._1 + ": " + ex.getMessage)
                })
              }
              try {
                Thread.sleep(1000)
              } catch {
                case e: Throwable =>
                  interrupted = true
              }
            }
          }
        }
        isClosed = Option(false)
        thread = new Thread(r)
        thread.setDaemon(true)
        thread.setName("Lock Keeper")
        thread.start()
      }
    }
  }

  /**
   * Does nothing when already closed.
   */
  def close(): Unit = if (!isClosed.get) {
    thread.interrupt()
    isClosed synchronized {
      isClosed = Option(true)
    }
    // Waits for the keeper to exit so no refresh runs while the held nodes are deleted.
    thread.join()
    locker synchronized {
      locker foreach { l =>
        removeNodeFromWatcherList(l._1)
        zk.delete(l._1, -1)
      }
      locker.clear()
    }
  }

  private def addNodeToWatcherList(node: Node): Unit = {
    log.info("Add writer lock " + node + ".")
    locker synchronized {
      locker.put(node, System.currentTimeMillis())
    }
  }

  private def removeNodeFromWatcherList(node: Node): Unit = {
    log.info("Free writer lock " + node + ".")
    locker synchronized {
      locker.remove(node)
    }
  }

  private def acqurieWLock(node: Node): Unit = {
    // Ephemeral, so ZooKeeper removes the node when this client's session ends.
    zk.create(node, ZKUtils.currentTimeStamp(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL)
  }

  private def releaseWLock(node: Node): Unit = {
    try {
      zk.delete(node, -1)
    } catch {
      case e: Throwable => log.warn("Exception in release write lock " + e.getStackTraceString)
    }
  }

  /**
   * With holdLock false the node is created but not recorded, so it is never refreshed and close
   * does not delete it.
   */
  def addNode(node: Node, holdLock: Boolean = false): Unit = {
    if (isClosed.get)
      throw new HolodeskException("Can't acqurie writer lock from a closed queue.")
    acqurieWLock(node)
    if (holdLock)
      addNodeToWatcherList(node)
  }

  /**
   * Stops tracking first, then deletes; a failed delete is only logged.
   */
  def removeNode(node: Node): Unit = {
    removeNodeFromWatcherList(node)
    releaseWLock(node)
  }
}
