/*
 * Wraps one BlockId in an immutable case class visible only within the spark package.
 */
package org.apache.spark.storage

/**
 * Equality and hashing come from the case class, so instances with equal ids compare equal.
 */
private[spark] case class GetIsHolodeskBlockExisted(id: BlockId)
