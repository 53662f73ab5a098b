// Stand-in for the host Spark's Partition: one split of an RDD, known by its index.
package org.apache.spark

trait Partition extends Serializable {
  def index: Int
}
