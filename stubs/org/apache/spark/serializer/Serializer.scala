// Stand-in for the host Spark's Serializer: only a type of the block manager's constructor; nothing serializes in-process.
package org.apache.spark.serializer

abstract class Serializer
