// Stand-in for the host Spark's TaskMetrics: the metrics one task gathers.
package org.apache.spark.executor

class TaskMetrics extends Serializable {
  var inputMetrics: Option[InputMetrics] = None
}
