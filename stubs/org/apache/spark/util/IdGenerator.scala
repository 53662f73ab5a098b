// Stand-in for the host Spark's IdGenerator: increasing ids, unique within the JVM.
package org.apache.spark.util

import java.util.concurrent.atomic.AtomicInteger

class IdGenerator {
  private val id = new AtomicInteger
  def next: Int = id.incrementAndGet
}
