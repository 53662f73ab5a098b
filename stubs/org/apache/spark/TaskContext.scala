// Stand-in for the modified Spark's TaskContext: one running task, with its metrics and the runtime context map (runtimeContext) that only the modified Spark had.
package org.apache.spark

import org.apache.spark.executor.TaskMetrics

import scala.collection.mutable

class TaskContext(val stageId: Int, val partitionId: Int) extends Serializable {
  val taskMetrics: TaskMetrics = new TaskMetrics
  val runtimeContext: mutable.HashMap[String, Any] = new mutable.HashMap[String, Any]
}
