// Stand-in for the modified Spark's SparkEnv: the current executor's environment (conf, ActorSystem, block manager); create() builds one as the modified Spark did with Holodesk on (HolodeskBlockManagerMasterActor, HolodeskBlockManagerMaster, HolodeskBlockManager, initialize()) and makes it current. Several executors may live in one JVM: set() switches the current one.
package org.apache.spark

import akka.actor.{ActorSystem, Props}
import com.typesafe.config.ConfigFactory
import org.apache.spark.scheduler.LiveListenerBus
import org.apache.spark.storage._

class SparkEnv(
    val executorId: String,
    val actorSystem: ActorSystem,
    val blockManager: BlockManager,
    val securityManager: SecurityManager,
    val mapOutputTracker: MapOutputTracker,
    val conf: SparkConf) {

  def stop(): Unit = {
    blockManager.stop()
    actorSystem.shutdown()
    actorSystem.awaitTermination()
  }
}

object SparkEnv extends Logging {
  @volatile private var env: SparkEnv = null

  def get: SparkEnv = env

  def set(e: SparkEnv): Unit = env = e

  /**
   * Builds the environment of one executor and makes it current. The first executor (no
   * driverEnv) also runs the block manager master actor; later ones pass that executor's
   * environment as driverEnv and share its master.
   */
  def create(conf: SparkConf, executorId: String, driverEnv: SparkEnv = null): SparkEnv = {
    val actorSystem = ActorSystem("sparkExecutor" + executorId.filter(_.isLetterOrDigit),
      ConfigFactory.parseString("akka.daemonic = on\nakka.loglevel = WARNING")
        .withFallback(ConfigFactory.load(getClass.getClassLoader)), getClass.getClassLoader)
    val master = if (driverEnv == null) {
      new HolodeskBlockManagerMaster(actorSystem.actorOf(
        Props(new HolodeskBlockManagerMasterActor(true, conf, new LiveListenerBus)),
        name = "BlockManagerMaster"), conf)
    } else {
      driverEnv.blockManager.master
    }
    val securityManager = new SecurityManager(conf)
    val mapOutputTracker = new MapOutputTracker(conf)
    val blockManager = new HolodeskBlockManager(executorId, actorSystem, master, null, conf,
      securityManager, mapOutputTracker, null)
    blockManager.initialize()
    val e = new SparkEnv(executorId, actorSystem, blockManager, securityManager, mapOutputTracker, conf)
    set(e)
    e
  }
}
