package io.zennenex.holodesk.metastore

import org.apache.spark.Logging
import org.apache.zookeeper.{Watcher, WatchedEvent}
import io.zennenex.holodesk.utils.ZKWrapper

class HolodeskTableWatcher(zk: ZKWrapper, holodeskMetaURL: String = "/holodesk",
                             callBack: java.util.List[String] => Unit)
  extends Watcher with Logging {

  /**
   * ZooKeeper watches fire once, so every event re-registers this watcher; the callback runs only
   * when the children changed.
   */
  override def process(event: WatchedEvent): Unit = {
    // Re-register before reading, so a change after the read still fires an event
    zk.getChildren(holodeskMetaURL, this)
    if (event.getType == Watcher.Event.EventType.NodeChildrenChanged) {
      val tnList = zk.getChildren(holodeskMetaURL, null)

      callBack(tnList)
    }
  }
}
