// Stand-in for the host Spark's Utils: elapsed-time text and daemon thread pools.
package org.apache.spark.util

import java.util.concurrent.{ExecutorService, Executors, ThreadFactory}
import java.util.concurrent.atomic.AtomicInteger

object Utils {
  def getUsedTimeMs(startTimeMs: Long): String = " " + (System.currentTimeMillis - startTimeMs) + " ms"

  def newDaemonCachedThreadPool(prefix: String): ExecutorService = {
    val count = new AtomicInteger(0)
    Executors.newCachedThreadPool(new ThreadFactory {
      override def newThread(r: Runnable): Thread = {
        // Threads are numbered from 1 here, while Spark's Guava-built pool numbers them from 0.
        val t = new Thread(r, prefix + "-" + count.incrementAndGet())
        t.setDaemon(true)
        t
      }
    })
  }
}
