package io.zennenex.holodesk.serde

/**
 * Type codes of Holodesk values. The codes are positions in HolodeskSerde's sers and desers, so
 * their order follows the order in which HolodeskSerde registers them.
 */
object HolodeskType {
  val BYTE = 0
  val SHORT = 1
  val BOOLEAN = 2
  val INT = 3
  val LONG = 4
  val FLOAT = 5
  val DOUBLE = 6
  val STRING = 7
  val TEXT = 8
  val ARRAY = 9
  val OTHER = 10
  /** Number of type codes: tables indexed by type code have this many slots. */
  val TOTALTYPE = 11
  /** The type of an expression that has no value, such as a null literal. */
  val VOID = -1

  private def naturalClass(t: Int): Int = t match {
    case BYTE | SHORT | INT | LONG => LONG
    case FLOAT | DOUBLE => DOUBLE
    case STRING | TEXT => TEXT
    case _ => t
  }

  /**
   * True when values of the two types convert into each other without loss of kind: integers
   * among themselves, floating point among themselves, strings and texts. VOID matches any type.
   */
  def isTypeEqualByNatualConversion(typeA: Int, typeB: Int): Boolean =
    typeA == VOID || typeB == VOID || naturalClass(typeA) == naturalClass(typeB)
}
