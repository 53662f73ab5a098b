/*
 * Dispatches arithmetic, and/or, rounding and comparison operations on untyped values to per-type
 * functions from HolodeskCalculateHelper, and wraps each call in one shared null policy. Each
 * operation owns a private array sized HolodeskType.TOTALTYPE and indexed by a type code. Only the
 * slots assigned in the object body hold a function; the others stay null. The support methods
 * report whether a slot is filled, and the type methods choose which code to use. Each operation
 * method looks up its slot, resolves null operands according to treatNullAsZero, and passes the
 * values to the helper. The arrays are private and are written only in the object body, so after
 * initialization they are only read.
 */
package io.zennenex.holodesk.expression

import io.zennenex.holodesk.serde.HolodeskType

/**
  * All the calculations are implemented here with the null flag (treatNullAsZero).
  * When the flag is off, we view null arguments as the null literal: when we do (a+b)
  * and both a & b are null, we get the result as null, and a==b also returns null.
  * When the flag is on, we treat null arguments as the simple literal 0: (a+b) with both
  * a & b null gives 0, and when we do comparison with both a & b null, the result is true.
  */
object HolodeskCalculator {
  /**
   * Every binary operation has the same shape, (Any, Any) => Any, and the separate names only
   * label which table a function belongs to. Floor narrows its result to Long and Compare narrows
   * it to Boolean. The public methods still return Any so that they can return null.
   */
  private type SUM = (Any, Any) => Any
  private type ADD = (Any, Any) => Any
  private type SUB = (Any, Any) => Any
  private type MUL = (Any, Any) => Any
  private type DIV = (Any, Any) => Any
  private type MOD = (Any, Any) => Any
  private type AND = (Any, Any) => Any
  private type OR = (Any, Any) => Any
  private type ABS = (Any) => Any
  private type SQRT = (Any) => Any
  private type Floor = (Any) => Long
  private type Compare = (Any, Any) => Boolean
  private type Negative = (Any) => Any

  /**
   * Returns true only when holoType is non-negative and AbsArray has a function in that slot. The
   * sign test runs first, so a negative code never indexes the array. A code at or above
   * HolodeskType.TOTALTYPE throws ArrayIndexOutOfBoundsException instead of returning false.
   */
  def supportAbs(holoType: Int): Boolean = {
    return holoType >= 0 && AbsArray(holoType) != null
  }

  /**
    * one thing to note, in val SUM = (a, b) => {...}, a, b can be null,
    * it means we cannot use implicit conversions or any
    * other tools to change them to non-null types, i.e. just keep them
    * as they are. And this is the same for all the below
    */
  private val sumArray: Array[SUM] = new Array(HolodeskType.TOTALTYPE)
  // Only the LONG and DOUBLE slots are filled, which are the two numeric codes calculateReturnType
  // can produce. Calling sum with an INT or FLOAT code reaches the internal-error branch.
  sumArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.addToLong(a, b)
  }
  sumArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.addToDouble(a, b)
  }

  private val addArray: Array[ADD] = new Array(HolodeskType.TOTALTYPE)
  // add fills INT, LONG, FLOAT and DOUBLE. BYTE, SHORT and the text codes stay empty, so
  // supportAdd reports false for them.
  addArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.addInt(a, b)
  }
  addArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.addLong(a, b)
  }
  addArray(HolodeskType.FLOAT) = (a, b) => {
    HolodeskCalculateHelper.addFloat(a, b)
  }
  addArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.addDouble(a, b)
  }

  /**
   * Uses the same rule as supportAbs: code 0 counts as valid, and a negative code returns false
   * before the array is read.
   */
  def supportAdd(holoType: Int): Boolean = {
    return holoType >= 0 && addArray(holoType) != null
  }

  /**
   * Widens a single code to the family used for results. BYTE, SHORT, INT and LONG all map to
   * LONG; FLOAT and DOUBLE map to DOUBLE; TEXT and STRING map to TEXT; every other code maps to
   * OTHER. For example, SHORT gives LONG, and the LONG slot in sumArray is filled.
   */
  def calculateReturnType(holoType: Int): Int = {
    if (holoType == HolodeskType.INT || holoType == HolodeskType.BYTE ||
      holoType == HolodeskType.SHORT || holoType == HolodeskType.LONG) {
      return HolodeskType.LONG;
    } else if (holoType == HolodeskType.FLOAT || holoType == HolodeskType.DOUBLE) {
      return HolodeskType.DOUBLE;
    } else if (holoType == HolodeskType.TEXT || holoType == HolodeskType.STRING) {
      return HolodeskType.TEXT;
    } else {
      return HolodeskType.OTHER;
    }
  }

  /**
   * Combines two codes by precedence. OTHER on either side wins. Next, TEXT or STRING on either
   * side gives TEXT. LONG results only when both sides are LONG, and every remaining pair falls to
   * DOUBLE. So LONG with INT gives DOUBLE, while two INT codes first widened by
   * calculateReturnType become LONG and LONG, which gives LONG.
   */
  def getPreferReturnType(typeA: Int, typeB: Int): Int = {
    if (typeA == HolodeskType.OTHER || typeB == HolodeskType.OTHER) {
      return HolodeskType.OTHER;
    } else if (typeA == HolodeskType.TEXT || typeB == HolodeskType.TEXT) {
      return HolodeskType.TEXT;
    } else if (typeA == HolodeskType.STRING || typeB == HolodeskType.STRING) {
      return HolodeskType.TEXT;
    } else if (typeA == HolodeskType.LONG && typeB == HolodeskType.LONG) {
      return HolodeskType.LONG;
    } else {
      return HolodeskType.DOUBLE;
    }
  }

  /**
   * Promotes the narrow numeric codes one step: BYTE and SHORT become INT, and FLOAT becomes
   * DOUBLE. Any other code, including INT and LONG, is returned unchanged.
   */
  def getUpConversionType(t: Int): Int = {
    if (HolodeskType.BYTE == t) {
      return HolodeskType.INT;
    }
    if (HolodeskType.SHORT == t) {
      return HolodeskType.INT;
    }
    if (HolodeskType.FLOAT == t) {
      return HolodeskType.DOUBLE;
    }
    return t;
  }

  /**
   * Picks whichever code has the larger integer value and returns typeA on a tie. The result
   * depends only on the numeric order of the HolodeskType constants, not on what they mean.
   */
  def getUpConversionType(typeA: Int, typeB: Int): Int = {
    if (typeA >= typeB) return typeA
    return typeB
  }

  /**
   * With the flag off, any null operand makes the result null. With the flag on, each null operand
   * is replaced by the Int literal 0. That value reaches the helper as a boxed Integer whatever
   * the slot's type. For example, sum(null, 5L, LONG, true) calls addToLong(0, 5L).
   */
  def sum(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: SUM = sumArray(holoType)
    // An empty slot means the code was never registered. This check runs before the null handling,
    // so an unsupported code throws even when both operands are null.
    if (x == null) {
      throw new RuntimeException("Internal error.")
    }
    if (a == null && b == null) {
      if (treatNullAsZero){
        return x(0, 0)
      }else{
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }
  }

  /**
   * Follows the same null policy and slot check as sum, but dispatches through addArray. That
   * array has INT and FLOAT slots, which sumArray lacks.
   */
  def add(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: ADD = addArray(holoType)
    if (x == null) {
      throw new RuntimeException("Internal error.")
    }
    if (a == null && b == null) {
      if (treatNullAsZero) {
        return x(0, 0)
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  private val subArray: Array[SUB] = new Array(HolodeskType.TOTALTYPE)
  subArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.subInt(a, b)
  }
  subArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.subLong(a, b)
  }
  subArray(HolodeskType.FLOAT) = (a, b) => {
    HolodeskCalculateHelper.subFloat(a, b)
  }
  subArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.subDouble(a, b)
  }

  /**
   * Unlike supportAbs and supportAdd, this method also reports false for code 0. The same holds
   * for every support method below except supportSqrt.
   */
  def supportSub(holoType: Int): Boolean = {
    return holoType > 0 && subArray(holoType) != null
  }

  /**
   * Uses the same null policy as add. With the flag on, a null left operand becomes 0, so
   * sub(null, 4, INT, true) calls subInt(0, 4).
   */
  def sub(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: SUB = subArray(holoType)
    if (x == null) {
      throw new RuntimeException("Internal error.")
    }
    if (a == null && b == null) {
      if (treatNullAsZero) {
        return x(0, 0)
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  /**
   * mul fills the same four numeric slots as add and sub.
   */
  private val mulArray: Array[MUL] = new Array(HolodeskType.TOTALTYPE)
  mulArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.mulInt(a, b)
  }
  mulArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.mulLong(a, b)
  }
  mulArray(HolodeskType.FLOAT) = (a, b) => {
    HolodeskCalculateHelper.mulFloat(a, b)
  }
  mulArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.mulDouble(a, b)
  }

  def supportMul(holoType: Int): Boolean = {
    return holoType > 0 && mulArray(holoType) != null
  }

  /**
   * With the flag on, any null operand becomes 0 and the helper still runs. So mul(null, 7, INT,
   * true) calls mulInt(0, 7) rather than returning 0 directly.
   */
  def mul(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: MUL = mulArray(holoType)
    if (x == null) {
      throw new RuntimeException("Internal error.")
    }
    if (a == null && b == null) {
      if (treatNullAsZero) {
        return x(0, 0)
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  /**
   * Only DOUBLE is registered for division, so supportDiv reports false for every integer, float
   * and text code.
   */
  private val divArray: Array[DIV] = new Array(HolodeskType.TOTALTYPE)
  divArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.divToDouble(a, b)
  }

  def supportDiv(holoType: Int): Boolean = {
    return holoType > 0 && divArray(holoType) != null
  }

  def div(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: DIV = divArray(holoType)
    // A zero divisor returns null before the slot is checked. So div with an unregistered code and
    // a zero b returns null instead of throwing.
    if (HolodeskCalculateHelper.isEqualToZero(b)) {
      return null
    }
    if (x == null) {
      throw new RuntimeException("Internal error.")
    }
    // With the flag on, a null divisor would become zero, so both cases where b is null throw
    // instead of dividing. A null dividend alone becomes 0; for example, div(null, 2.0, DOUBLE,
    // true) calls divToDouble(0, 2.0).
    if (a == null && b == null) {
      if (treatNullAsZero) {
        throw new RuntimeException("The div function has error input")
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }

    } else if (b == null) {
      if (treatNullAsZero) {
        throw new RuntimeException("The div function has error input")
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  private val modArray: Array[MOD] = new Array(HolodeskType.TOTALTYPE)
  modArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.modInt(a, b)
  }
  modArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.modLong(a, b)
  }
  modArray(HolodeskType.FLOAT) = (a, b) => {
    HolodeskCalculateHelper.modFloat(a, b)
  }
  modArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.modDouble(a, b)
  }

  def supportMod(holoType: Int): Boolean = {
    return holoType > 0 && modArray(holoType) != null
  }

  /**
   * The zero test comes before the table lookup, as in div, so a zero divisor returns null for any
   * code, registered or not.
   */
  def mod(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    if (HolodeskCalculateHelper.isEqualToZero(b)) {
      return null
    }

    val x: MOD = modArray(holoType)
    if (x == null) {
      throw new RuntimeException("Internal error.")
    }

    // With the flag on, a missing divisor is the zero divisor above, so the result is null too.
    if (a == null && b == null) {
      if (treatNullAsZero) {
        return null
      } else {
        return null
      }
    } else if (a == null) {
      // The flag changes the result only when a alone is null. For example, mod(null, 3, INT,
      // true) calls modInt(0, 3).
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return null
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  /**
   * and and or are registered only for the integer codes INT, BYTE, SHORT and LONG, each with its
   * own helper. The floating and text slots stay empty.
   */
  private val andArray: Array[AND] = new Array(HolodeskType.TOTALTYPE)
  andArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.andInt(a, b)
  }
  andArray(HolodeskType.BYTE) = (a, b) => {
    HolodeskCalculateHelper.andByte(a, b)
  }
  andArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.andLong(a, b)
  }
  andArray(HolodeskType.SHORT) = (a, b) => {
    HolodeskCalculateHelper.andShort(a, b)
  }

  def supportAnd(holoType: Int): Boolean = {
    return holoType > 0 && andArray(holoType) != null
  }

  /**
   * Uses the same null policy as add. With the flag on, and(null, 6, INT, true) calls andInt(0,
   * 6).
   */
  def and(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: AND = andArray(holoType)
    if (x == null) {
      throw new RuntimeException("Internal error.")
    }

    if (a == null && b == null) {
      if (treatNullAsZero) {
        return x(0, 0)
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  /**
   * abs fills INT, LONG and DOUBLE only. FLOAT, BYTE and SHORT have no slot.
   */
  private val AbsArray: Array[ABS] = new Array(HolodeskType.TOTALTYPE)
  AbsArray(HolodeskType.INT) = (a) => {
    HolodeskCalculateHelper.absInt(a)
  }
  AbsArray(HolodeskType.DOUBLE) = (a) => {
    HolodeskCalculateHelper.absDouble(a)
  }
  AbsArray(HolodeskType.LONG) = (a) => {
    HolodeskCalculateHelper.absLong(a)
  }

  /**
   * abs makes no empty-slot check, unlike the binary operations. An unregistered code therefore
   * surfaces as a NullPointerException when the empty slot is applied. With the flag off, a null a
   * still returns null before the slot is used, even for an unregistered code.
   */
  def abs(a: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: ABS = AbsArray(holoType)
    if (a == null) {
      if (treatNullAsZero) {
        return x(0)
      } else {
        return null
      }
    } else {
      return x(a)
    }
  }

  private val orArray: Array[OR] = new Array(HolodeskType.TOTALTYPE)
  orArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.orInt(a, b)
  }
  orArray(HolodeskType.BYTE) = (a, b) => {
    HolodeskCalculateHelper.orByte(a, b)
  }
  orArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.orLong(a, b)
  }
  orArray(HolodeskType.SHORT) = (a, b) => {
    HolodeskCalculateHelper.orShort(a, b)
  }

  def supportOr(holoType: Int): Boolean = {
    return holoType > 0 && orArray(holoType) != null
  }

  /**
   * Uses the same null policy as and. With the flag on, or(5, null, INT, true) calls orInt(5, 0).
   */
  def or(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: OR = orArray(holoType)
    if (x == null) {
      throw new RuntimeException("Internal error.")
    }
    if (a == null && b == null) {
      if (treatNullAsZero) {
        return x(0, 0)
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  /**
   * The array is read when this method is called, not where the method is declared. So it sees the
   * filled table once the object has initialized, even though SqrtArray is declared below.
   */
  def supportSqrt(holoType: Int): Boolean = {
    return holoType >= 0 && SqrtArray(holoType) != null
  }

  /**
   * All six numeric codes share the one sqrtToDouble helper. The code only decides whether sqrt is
   * allowed, not how it is computed.
   */
  private val SqrtArray: Array[SQRT] = new Array(HolodeskType.TOTALTYPE)

  SqrtArray(HolodeskType.BYTE) = (a) => {
    HolodeskCalculateHelper.sqrtToDouble(a)
  }

  SqrtArray(HolodeskType.INT) = (a) => {
    HolodeskCalculateHelper.sqrtToDouble(a)
  }

  SqrtArray(HolodeskType.FLOAT) = (a) => {
    HolodeskCalculateHelper.sqrtToDouble(a)
  }

  SqrtArray(HolodeskType.DOUBLE) = (a) => {
    HolodeskCalculateHelper.sqrtToDouble(a)
  }

  SqrtArray(HolodeskType.SHORT) = (a) => {
    HolodeskCalculateHelper.sqrtToDouble(a)
  }

  SqrtArray(HolodeskType.LONG) = (a) => {
    HolodeskCalculateHelper.sqrtToDouble(a)
  }

  /**
   * As in abs, there is no empty-slot check. With the flag on, a null a leads to a call of the
   * slot's helper with 0.
   */
  def sqrt(a: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: SQRT = SqrtArray(holoType)
    if (a == null) {
      if (treatNullAsZero) {
        return x(0)
      } else {
        return null
      }
    } else {
      return x(a)
    }
  }

  def supportFloor(holoType: Int): Boolean = {
    return holoType > 0 && FloorArray(holoType) != null
  }

  /**
   * Each numeric code has its own floor helper, and every slot returns Long. So floor returns a
   * boxed Long for any registered code and a non-null input.
   */
  private val FloorArray: Array[Floor] = new Array(HolodeskType.TOTALTYPE)
  FloorArray(HolodeskType.BYTE) = (a) => {
    HolodeskCalculateHelper.floorByte(a)
  }
  FloorArray(HolodeskType.SHORT) = (a) => {
    HolodeskCalculateHelper.floorShort(a)
  }
  FloorArray(HolodeskType.INT) = (a) => {
    HolodeskCalculateHelper.floorInt(a)
  }
  FloorArray(HolodeskType.LONG) = (a) => {
    HolodeskCalculateHelper.floorLong(a)
  }
  FloorArray(HolodeskType.FLOAT) = (a) => {
    HolodeskCalculateHelper.floorFloat(a)
  }
  FloorArray(HolodeskType.DOUBLE) = (a) => {
    HolodeskCalculateHelper.floorDouble(a)
  }

  /**
   * Null handling matches abs. With the flag on, floor(null, DOUBLE, true) calls floorDouble(0)
   * with an Integer, not a Double.
   */
  def floor(a: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: Floor = FloorArray(holoType)
    if (a == null) {
      if (treatNullAsZero) {
        return x(0)
      } else {
        return null
      }
    } else {
      return x(a)
    }
  }

  def supportLessThan(holoType: Int): Boolean = {
    return holoType > 0 && LessThanArray(holoType) != null
  }

  private val LessThanArray: Array[Compare] = new Array(HolodeskType.TOTALTYPE)

  LessThanArray(HolodeskType.BYTE) = (a, b) => {
    HolodeskCalculateHelper.lessThanToLong(a, b)
  }

  LessThanArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.lessThanToLong(a, b)
  }
  LessThanArray(HolodeskType.SHORT) = (a, b) => {
    HolodeskCalculateHelper.lessThanToLong(a, b)
  }
  LessThanArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.lessThanToLong(a, b)
  }
  LessThanArray(HolodeskType.FLOAT) = (a, b) => {
    HolodeskCalculateHelper.lessThanToDouble(a, b)
  }
  LessThanArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.lessThanToDouble(a, b)
  }

  LessThanArray(HolodeskType.TEXT) = (a, b) => {
    HolodeskCalculateHelper.lessThanToText(a, b)
  }
  LessThanArray(HolodeskType.STRING) = (a, b) => {
    HolodeskCalculateHelper.lessThanToText(a, b)
  }

  /**
   * When both operands are null and the flag is on, the result is true without consulting the
   * table, even though the comparison is strict. No empty-slot check is made. When only one side
   * is null, the Int 0 is compared with the other side, including for TEXT and STRING codes. For
   * example, lessThan(null, "a", TEXT, true) calls lessThanToText(0, "a").
   */
  def lessThan(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: Compare = LessThanArray(holoType)
    if (a == null && b == null) {
      if (treatNullAsZero) {
        return true
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  def supportEqualOrLessThan(holoType: Int): Boolean = {
    return holoType > 0 && EqualOrLessThanArray(holoType) != null
  }

  private val EqualOrLessThanArray: Array[Compare] = new Array(HolodeskType.TOTALTYPE)
  EqualOrLessThanArray(HolodeskType.BYTE) = (a, b) => {
    HolodeskCalculateHelper.equalOrLessThanToLong(a, b)
  }
  EqualOrLessThanArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.equalOrLessThanToLong(a, b)
  }
  EqualOrLessThanArray(HolodeskType.SHORT) = (a, b) => {
    HolodeskCalculateHelper.equalOrLessThanToLong(a, b)
  }
  EqualOrLessThanArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.equalOrLessThanToLong(a, b)
  }
  EqualOrLessThanArray(HolodeskType.FLOAT) = (a, b) => {
    HolodeskCalculateHelper.equalOrLessThanToDouble(a, b)
  }
  EqualOrLessThanArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.equalOrLessThanToDouble(a, b)
  }
  EqualOrLessThanArray(HolodeskType.TEXT) = (a, b) => {
    HolodeskCalculateHelper.equalOrLessThanToText(a, b)
  }
  EqualOrLessThanArray(HolodeskType.STRING) = (a, b) => {
    HolodeskCalculateHelper.equalOrLessThanToText(a, b)
  }

  /**
   * Uses the same null policy as lessThan. With the flag on, equalOrLessThan(5L, null, LONG, true)
   * compares 5L with 0 through equalOrLessThanToLong.
   */
  def equalOrLessThan(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: Compare = EqualOrLessThanArray(holoType)
    if (a == null && b == null) {
      if (treatNullAsZero) {
        return true
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  def supportGreaterThan(holoType: Int): Boolean = {
    return holoType > 0 && GreaterThanArray(holoType) != null
  }

  private val GreaterThanArray: Array[Compare] = new Array(HolodeskType.TOTALTYPE)
  GreaterThanArray(HolodeskType.BYTE) = (a, b) => {
    HolodeskCalculateHelper.greaterThanToLong(a, b)
  }
  GreaterThanArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.greaterThanToLong(a, b)
  }
  GreaterThanArray(HolodeskType.SHORT) = (a, b) => {
    HolodeskCalculateHelper.greaterThanToLong(a, b)
  }
  GreaterThanArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.greaterThanToLong(a, b)
  }
  GreaterThanArray(HolodeskType.FLOAT) = (a, b) => {
    HolodeskCalculateHelper.greaterThanToDouble(a, b)
  }
  GreaterThanArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.greaterThanToDouble(a, b)
  }
  GreaterThanArray(HolodeskType.TEXT) = (a, b) => {
    HolodeskCalculateHelper.greaterThanToText(a, b)
  }
  GreaterThanArray(HolodeskType.STRING) = (a, b) => {
    HolodeskCalculateHelper.greaterThanToText(a, b)
  }

  /**
   * With the flag on, two null operands also return true here. So greaterThan(null, null, t, true)
   * and lessThan(null, null, t, true) are both true for any code t.
   */
  def greaterThan(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: Compare = GreaterThanArray(holoType)
    if (a == null && b == null) {
      if (treatNullAsZero) {
        return true
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  def supportEqualOrGreaterThan(holoType: Int): Boolean = {
    return holoType > 0 && EqualOrGreaterThanArray(holoType) != null
  }

  private val EqualOrGreaterThanArray: Array[Compare] = new Array(HolodeskType.TOTALTYPE)
  EqualOrGreaterThanArray(HolodeskType.BYTE) = (a, b) => {
    HolodeskCalculateHelper.equalOrGreaterThanToLong(a, b)
  }
  EqualOrGreaterThanArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.equalOrGreaterThanToLong(a, b)
  }
  EqualOrGreaterThanArray(HolodeskType.SHORT) = (a, b) => {
    HolodeskCalculateHelper.equalOrGreaterThanToLong(a, b)
  }
  EqualOrGreaterThanArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.equalOrGreaterThanToLong(a, b)
  }
  EqualOrGreaterThanArray(HolodeskType.FLOAT) = (a, b) => {
    HolodeskCalculateHelper.equalOrGreaterThanToDouble(a, b)
  }
  EqualOrGreaterThanArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.equalOrGreaterThanToDouble(a, b)
  }
  EqualOrGreaterThanArray(HolodeskType.TEXT) = (a, b) => {
    HolodeskCalculateHelper.equalOrGreaterThanToText(a, b)
  }
  EqualOrGreaterThanArray(HolodeskType.STRING) = (a, b) => {
    HolodeskCalculateHelper.equalOrGreaterThanToText(a, b)
  }

  def equalOrGreaterThan(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: Compare = EqualOrGreaterThanArray(holoType)
    if (a == null && b == null) {
      if (treatNullAsZero) {
        return true
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  def supportEqual(holoType: Int): Boolean = {
    return holoType > 0 && EqualArray(holoType) != null
  }

  private val EqualArray: Array[Compare] = new Array(HolodeskType.TOTALTYPE)
  EqualArray(HolodeskType.BYTE) = (a, b) => {
    HolodeskCalculateHelper.equalToLong(a, b)
  }
  EqualArray(HolodeskType.INT) = (a, b) => {
    HolodeskCalculateHelper.equalToLong(a, b)
  }
  EqualArray(HolodeskType.SHORT) = (a, b) => {
    HolodeskCalculateHelper.equalToLong(a, b)
  }
  EqualArray(HolodeskType.LONG) = (a, b) => {
    HolodeskCalculateHelper.equalToLong(a, b)
  }
  EqualArray(HolodeskType.FLOAT) = (a, b) => {
    HolodeskCalculateHelper.equalToDouble(a, b)
  }
  EqualArray(HolodeskType.DOUBLE) = (a, b) => {
    HolodeskCalculateHelper.equalToDouble(a, b)
  }
  EqualArray(HolodeskType.TEXT) = (a, b) => {
    HolodeskCalculateHelper.equalToText(a, b)
  }
  EqualArray(HolodeskType.STRING) = (a, b) => {
    HolodeskCalculateHelper.equalToText(a, b)
  }

  /**
   * The helper's Boolean is boxed into Any. A null result appears only when the flag is off and at
   * least one operand is null.
   */
  def equal(a: Any, b: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: Compare = EqualArray(holoType)
    if (a == null && b == null) {
      if (treatNullAsZero) {
        return true
      } else {
        return null
      }
    } else if (a == null) {
      if (treatNullAsZero) {
        return x(0, b)
      } else {
        return null
      }
    } else if (b == null) {
      if (treatNullAsZero) {
        return x(a, 0)
      } else {
        return null
      }
    } else {
      return x(a, b)
    }

  }

  def supportNegative(holoType: Int): Boolean = {
    return holoType > 0 && NegativeArray(holoType) != null
  }

  /**
   * Negation is registered only for INT, LONG, FLOAT and DOUBLE. The BYTE and SHORT slots stay
   * empty.
   */
  private val NegativeArray: Array[Negative] = new Array(HolodeskType.TOTALTYPE)
  NegativeArray(HolodeskType.INT) = (a) => HolodeskCalculateHelper.negativeInt(a)
  NegativeArray(HolodeskType.LONG) = (a) => HolodeskCalculateHelper.negativeLong(a)
  NegativeArray(HolodeskType.FLOAT) = (a) => HolodeskCalculateHelper.negativeFloat(a)
  NegativeArray(HolodeskType.DOUBLE) = (a) => HolodeskCalculateHelper.negativeDouble(a)

  /**
   * No empty-slot check is made. With the flag on, negative(null, LONG, true) calls
   * negativeLong(0) with a boxed Integer.
   */
  def negative(a: Any, holoType: Int, treatNullAsZero: Boolean): (Any) = {
    val x: Negative = NegativeArray(holoType)
    if (a == null) {
      if (treatNullAsZero) {
        return x(0)
      } else {
        return null
      }
    } else {
      return x(a)
    }

  }

}
