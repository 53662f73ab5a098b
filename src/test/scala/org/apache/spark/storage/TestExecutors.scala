package org.apache.spark.storage

import java.nio.file.Files

import org.apache.spark.{SparkConf, SparkEnv}

/**
 * The executors the tests of one JVM share (block managers and the metastore are JVM-wide):
 * executor "1" runs the block manager master, executor "2" shares it for remote reads. Creating
 * one makes it current; tests call SparkEnv.set to pick theirs.
 */
object TestExecutors {
  lazy val localDir: String = Files.createTempDirectory("holodesk-test").toString

  lazy val exec1: SparkEnv =
    SparkEnv.create(new SparkConf().set("spark.local.dir", localDir).set("spark.executor.host", "host1"), "1")

  lazy val exec2: SparkEnv =
    SparkEnv.create(new SparkConf().set("spark.local.dir", localDir).set("spark.executor.host", "host2"), "2", exec1)
}
