// Stand-in for the SQL engine's StargateRDD: the RDD base of the engine's scans, holding the engine's StargateContext.
package org.apache.spark.rdd

import io.zennenex.stargate.StargateContext
import org.apache.spark.SparkContext

import scala.reflect.ClassTag

abstract class StargateRDD[T: ClassTag](sc: SparkContext, @transient stargateContext: StargateContext)
  extends RDD[T](sc)
