// Stand-in for the host Spark's SecurityManager: handed to the block manager; nothing is secured in-process.
package org.apache.spark

class SecurityManager(conf: SparkConf)
