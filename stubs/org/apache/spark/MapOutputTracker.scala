// Stand-in for the host Spark's MapOutputTracker: no shuffle runs in this stand-in, so there is nothing to unregister.
package org.apache.spark

class MapOutputTracker(conf: SparkConf) {
  def unregisterShuffle(shuffleId: Int): Unit = {}
}
