// Stand-in for the host Spark's SparkContext: runs an RDD's partitions in-process, one after another, each with its own TaskContext, on the current executor (SparkEnv.get); and makes collection accumulables.
package org.apache.spark

import org.apache.spark.rdd.RDD

import scala.collection.generic.Growable
import scala.reflect.ClassTag

class SparkContext(val conf: SparkConf) extends Logging {

  def runJob[T, U: ClassTag](rdd: RDD[T], func: Iterator[T] => U): Array[U] = {
    rdd.partitions.map { split =>
      val context = new TaskContext(0, split.index)
      func(rdd.iterator(split, context))
    }
  }

  def accumulableCollection[R <: Growable[T], T](initialValue: R): Accumulable[R, T] =
    new Accumulable[R, T](initialValue, (r: R, t: T) => { r += t; r })
}
