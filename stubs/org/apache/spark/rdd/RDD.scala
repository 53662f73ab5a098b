// Stand-in for the host Spark's RDD: partitions, their preferred locations, and compute, run by SparkContext.runJob.
package org.apache.spark.rdd

import org.apache.spark.{Logging, Partition, SparkContext, TaskContext}

import scala.reflect.ClassTag

abstract class RDD[T: ClassTag](@transient private val sc: SparkContext) extends Serializable with Logging {

  def compute(split: Partition, context: TaskContext): Iterator[T]

  protected def getPartitions: Array[Partition]

  protected def getPreferredLocations(split: Partition): Seq[String] = Nil

  @transient private var partitions_ : Array[Partition] = null

  final def partitions: Array[Partition] = {
    if (partitions_ == null) partitions_ = getPartitions
    partitions_
  }

  final def preferredLocations(split: Partition): Seq[String] = getPreferredLocations(split)

  /**
   * iterator always calls compute directly here, while Spark's RDD first reads cached or
   * checkpointed partitions.
   */
  final def iterator(split: Partition, context: TaskContext): Iterator[T] = compute(split, context)

  def sparkContext: SparkContext = sc
}
