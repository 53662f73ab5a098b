/*
 * Subclasses BlockManagerMaster with no changes, passing the driver actor and configuration
 * straight through.
 */
package org.apache.spark.storage

import org.apache.spark.SparkConf

import akka.actor.ActorRef

class HolodeskBlockManagerMaster(
                           driverActor: ActorRef,
                           conf: SparkConf)
  extends BlockManagerMaster(driverActor, conf) {

}
