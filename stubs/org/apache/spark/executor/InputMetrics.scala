// Stand-in for the host Spark's InputMetrics and DataReadMethod: bytes a task read, and how.
package org.apache.spark.executor

object DataReadMethod extends Enumeration with Serializable {
  type DataReadMethod = Value
  val Hadoop = Value
}

class InputMetrics(val readMethod: DataReadMethod.Value) extends Serializable {
  var bytesRead: Long = 0L
}
