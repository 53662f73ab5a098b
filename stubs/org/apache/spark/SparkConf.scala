// Stand-in for the host Spark's SparkConf: string settings with typed getters.
package org.apache.spark

import java.util.concurrent.ConcurrentHashMap

class SparkConf extends Serializable {
  /**
   * Starts empty: unlike Spark's SparkConf, no spark.* system properties are loaded.
   */
  private val settings = new ConcurrentHashMap[String, String]()

  def set(key: String, value: String): SparkConf = {
    settings.put(key, value)
    this
  }

  def getOption(key: String): Option[String] = Option(settings.get(key))

  def get(key: String, defaultValue: String): String = getOption(key).getOrElse(defaultValue)

  def getInt(key: String, defaultValue: Int): Int = getOption(key).map(_.toInt).getOrElse(defaultValue)

  def getLong(key: String, defaultValue: Long): Long =
    getOption(key).map(_.toLong).getOrElse(defaultValue)
}
