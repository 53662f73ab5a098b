// Stand-in for the host Spark's ConnectionManagerId: the (host, port) a ConnectionManager is reached at.
package org.apache.spark.network

case class ConnectionManagerId(host: String, port: Int)
