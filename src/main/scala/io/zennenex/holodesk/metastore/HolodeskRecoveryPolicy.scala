/*
 * Maps the three recovery policies to the codes 0, 1 and 2 and back. Any other code or policy
 * subtype throws a MatchError.
 */
package io.zennenex.holodesk.metastore

trait HolodeskRecoveryPolicy {

  def allowLocal: Boolean

  def allowRemote: Boolean
}

object HolodeskRecoveryPolicy {

  def toInt(policy: HolodeskRecoveryPolicy): Int = {
    policy match {
      case _: NoRecovery => 0x0
      case _: RecoverySameNode => 0x1
      case _: RecoveryAnyNode => 0x2
    }
  }

  def apply(t: Int): HolodeskRecoveryPolicy = {
    t match {
      case 0x0 => new NoRecovery
      case 0x1 => new RecoverySameNode
      case 0x2 => new RecoveryAnyNode
    }
  }
}
