/*
 * Maps integer type codes to singleton type objects. Codes 0 to 6 name the supported value types,
 * and Type(value) maps any other code to UNKNOWN, whose own code is 7.
 */
package io.zennenex.holodesk.common

abstract class Type(val value: Int) {}

object Type {
  def apply(value: Int): Type = {
    value match {
      case 0 => BYTE
      case 1 => SHORT
      case 2 => INT
      case 3 => LONG
      case 4 => BOOLEAN
      case 5 => STRING
      case 6 => BYTES
      case _ => UNKNOWN
    }
  }
}

case object BYTE extends Type(0)

case object SHORT extends Type(1)

case object INT extends Type(2)

case object LONG extends Type(3)

case object BOOLEAN extends Type(4)

case object STRING extends Type(5)

case object BYTES extends Type(6)

case object UNKNOWN extends Type(7)
