/*
 * Recovery policy that permits local recovery but forbids any remote recovery.
 */
package io.zennenex.holodesk.metastore

case class RecoverySameNode() extends HolodeskRecoveryPolicy {
  override def allowLocal: Boolean = true
  override def allowRemote: Boolean = false
}
