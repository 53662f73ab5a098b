// Stand-in for the host Spark's ShuffleManager: only a type of the block manager's constructor; no shuffle runs here.
package org.apache.spark.shuffle

trait ShuffleManager
