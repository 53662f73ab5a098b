// Stand-in for the host Spark's SparkException.
package org.apache.spark

class SparkException(message: String, cause: Throwable) extends Exception(message, cause) {
  def this(message: String) = this(message, null)
}
