// Stand-in for the host Spark's LiveListenerBus: handed to the block manager master actor; no listener is told anything here.
package org.apache.spark.scheduler

class LiveListenerBus
