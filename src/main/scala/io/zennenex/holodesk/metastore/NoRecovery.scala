/*
 * Recovery policy that permits neither local nor remote recovery at all.
 */
package io.zennenex.holodesk.metastore

case class NoRecovery() extends HolodeskRecoveryPolicy {
  override def allowLocal: Boolean = false
  override def allowRemote: Boolean = false
}
