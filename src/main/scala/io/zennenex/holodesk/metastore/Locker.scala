/*
 * Keeps one WLocker per ZKWrapper. It is created and started on first request, inside the object
 * lock, so no ZKWrapper gets two.
 */
package io.zennenex.holodesk.metastore

import java.util.concurrent.ConcurrentHashMap

import io.zennenex.holodesk.utils.ZKWrapper

/**
  * Locker pool for zookeeper.
  */
object Locker {
  val Timeout: Long = 1500L

  val lockerPool = new ConcurrentHashMap[ZKWrapper, WLocker]()

  def getLocker(zk: ZKWrapper): WLocker = synchronized {
    var wl = lockerPool.get(zk)
    if (wl == null) {
      wl = new WLocker(zk)
      lockerPool.put(zk, wl)
      wl.start()
    }
    wl
  }
}
