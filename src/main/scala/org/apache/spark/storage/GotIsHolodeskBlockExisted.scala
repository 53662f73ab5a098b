/*
 * Reply telling whether the block with the given id exists.
 */
package org.apache.spark.storage

private[spark] case class GotIsHolodeskBlockExisted(
  id: BlockId,
  isExisted: Boolean)
