/*
 * Recovery policy that permits both local and remote recovery, on any node.
 */
package io.zennenex.holodesk.metastore

case class RecoveryAnyNode() extends HolodeskRecoveryPolicy {
  override def allowLocal: Boolean = true
  override def allowRemote: Boolean = true

}
