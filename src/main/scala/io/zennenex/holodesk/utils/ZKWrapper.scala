/*
 * Wraps a Curator client for ZooKeeper behind ZooKeeper-style methods. The client is built and
 * started in the constructor, and every method on an instance shares it. Single-node calls
 * (exists, create, getChildren, getData, setData, delete) each map to one Curator builder chain.
 * multi turns ZooKeeper Op objects into one Curator transaction and commits them together.
 */
package io.zennenex.holodesk.utils

import org.apache.curator.framework.api.transaction.{CuratorTransaction, CuratorTransactionFinal}
import org.apache.curator.framework.{CuratorFramework, CuratorFrameworkFactory}
import org.apache.curator.retry.RetryNTimes
import org.apache.zookeeper._
import org.apache.zookeeper.data.{ACL, Stat}
import org.apache.zookeeper.proto.{CheckVersionRequest, CreateRequest, DeleteRequest, SetDataRequest}

import scala.collection.JavaConversions._

class ZKWrapper(val zkAddr: String,
                val timeout: Int,
                val sleepTime: Long = 100L,
                val retryTime: Int = 3) {
  /**
   * RetryNTimes takes its sleep as an Int, hence the conversion. With the defaults, a failed
   * operation is retried 3 times, 100 ms apart. timeout is used only as the connection timeout.
   */
  private val zk: CuratorFramework = CuratorFrameworkFactory.builder
    .connectString(zkAddr)
    .retryPolicy(new RetryNTimes(retryTime, sleepTime.toInt))
    .connectionTimeoutMs(timeout)
    .build
  // Curator rejects operations on a client that has not been started, so this runs at
  // construction.
  zk.start()

  /**
   * Each op is appended with and, so all ops commit or fail together. An op type other than
   * create, delete, check or setData throws a MatchError. The result is whatever commit returns,
   * or Unit if the commit branch is skipped.
   */
  def multi(ops: Iterable[Op]): Any = {
    var opTransaction: CuratorTransaction = zk.inTransaction
    for (op <- ops) {
      op.getType match {
        case ZooDefs.OpCode.create =>
          // Data, ACL and mode are taken from the op's CreateRequest record.
          val r = op.toRequestRecord().asInstanceOf[CreateRequest]
          // CreateMode.fromFlag turns the record's integer flags back into a mode and throws a
          // KeeperException for an unknown flag.
          opTransaction = opTransaction.create.withMode(CreateMode.fromFlag(r.getFlags)).withACL(r.getAcl)
            .forPath(op.getPath, r.getData).and
        case ZooDefs.OpCode.delete =>
          opTransaction = opTransaction.delete.withVersion(op.toRequestRecord().asInstanceOf[DeleteRequest].getVersion)
            .forPath(op.getPath).and
        case ZooDefs.OpCode.check =>
          opTransaction = opTransaction.check.withVersion(op.toRequestRecord().asInstanceOf[CheckVersionRequest].getVersion)
            .forPath(op.getPath).and
        case ZooDefs.OpCode.setData =>
          // The payload and expected version are taken from the op's SetDataRequest record.
          val r = op.toRequestRecord().asInstanceOf[SetDataRequest]
          opTransaction = opTransaction.setData.withVersion(r.getVersion).forPath(op.getPath, r.getData).and
      }
    }
    // Only a chain that has been finished with and exposes commit.
    if (opTransaction.isInstanceOf[CuratorTransactionFinal]) {
      opTransaction.asInstanceOf[CuratorTransactionFinal].commit()
    }
  }

  def exists(path: String, watcher: Boolean): Stat = {
    zk.checkExists().forPath(path)
  }

  def create(path: String,
             data: Array[Byte],
             acl: java.util.List[ACL], createMode: CreateMode): String = {
    zk.create().withMode(createMode).withACL(acl).forPath(path, data)
  }

  def getChildren(path: String, watcher: Boolean): java.util.List[String] = {
    zk.getChildren.forPath(path)
  }

  def getChildren(path: String, watcher: Watcher): java.util.List[String] = {
    zk.getChildren.usingWatcher(watcher).forPath(path)
  }

  def getData(path: String, watcher: Boolean, stat: Stat): Array[Byte] = {
    zk.getData.storingStatIn(stat).forPath(path)
  }

  def getData(path: String, watcher: Watcher, stat: Stat): Array[Byte] = {
    zk.getData.storingStatIn(stat).usingWatcher(watcher).forPath(path)
  }

  def setData(path: String, data: Array[Byte], version: Int): Stat = {
    zk.setData().withVersion(version).forPath(path, data)
  }

  def delete(path: String, version: Int): Unit = {
    zk.delete().withVersion(version).forPath(path)
  }

  class EmptyWatcher extends Watcher {
    override def process(watchedEvent: WatchedEvent): Unit = {}
  }

}
