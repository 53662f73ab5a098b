/*
 * Subclass of BlockManagerMasterActor with an empty body; the local flag, configuration and
 * listener bus pass unchanged to the parent.
 */
package org.apache.spark.storage

import org.apache.spark.scheduler.LiveListenerBus
import org.apache.spark.SparkConf

private[spark]
class HolodeskBlockManagerMasterActor(
                                isLocal: Boolean,
                                conf: SparkConf,
                                listenerBus: LiveListenerBus)
  extends BlockManagerMasterActor(isLocal,
  conf,
  listenerBus) {}
