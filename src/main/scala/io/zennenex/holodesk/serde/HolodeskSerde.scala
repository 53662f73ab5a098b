/*
 * Encodes and decodes column values as byte arrays by looking up writer and reader functions by an
 * integer type code; each function's position in its buffer is the code it serves. The companion
 * object handles single values: getType picks the code for a runtime value, serialize returns a
 * new buffer for it, and deserialize reads it back from a ColumnResult starting at position zero.
 * The class handles one row of colNum columns: putValue encodes column idx into res(idx) according
 * to primitiveType, getCurrentValueBuffer exposes those buffers, and getValue decodes a column.
 * Array columns take their element codes from secondaryType and place fixed-width elements back to
 * back, using the isInit flag so that the scalar writers fill the array's buffer instead of
 * allocating their own.
 */
package io.zennenex.holodesk.serde

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.common.ColumnResult
import org.apache.hadoop.io.Text

import scala.collection.mutable.ArrayBuffer

object HolodeskSerde {
  private type Ser = (Any) => Array[Byte]
  /**
   * The += blocks below fill this in code order, so entry i is the i-th block appended; a code
   * past the last entry throws IndexOutOfBoundsException.
   */
  private val sers = ArrayBuffer[Ser]()

  def serialize(obj: Any, tp: Int): Array[Byte] = {
    sers(tp)(obj)
  }

  private type DeSer = (ColumnResult) => Any
  /**
   * Filled in the same order as sers, so the same code selects the matching reader.
   */
  val desers = ArrayBuffer[DeSer]()

  def deserialize(v: ColumnResult, tp: Int): Any = {
    desers(tp)(v)
  }

  // BYTE
  sers += { (v: Any) =>
    // WidthByType is declared further down, but the closure reads it only when called, which
    // happens after the object has finished initializing.
    val buf = new Array[Byte](WidthByType(HolodeskType.BYTE))
    HolodeskSerdeHelper.serByte(v, buf, 0)
    buf
  }

  // SHORT
  sers += { (v: Any) =>
    val buf = new Array[Byte](WidthByType(HolodeskType.SHORT))
    HolodeskSerdeHelper.serShort(v, buf, 0)
    buf
  }

  // BOOLEAN
  sers += { (v: Any) =>
    val buf = new Array[Byte](WidthByType(HolodeskType.BOOLEAN))
    HolodeskSerdeHelper.serBoolean(v, buf, 0)
    buf
  }

  // INT
  sers += { (v: Any) =>
    val buf = new Array[Byte](WidthByType(HolodeskType.INT))
    HolodeskSerdeHelper.serInt(v, buf, 0)
    buf
  }

  // LONG
  sers += { (v: Any) =>
    val buf = new Array[Byte](WidthByType(HolodeskType.LONG))
    HolodeskSerdeHelper.serLong(v, buf, 0)
    buf
  }

  // FLOAT
  sers += { (v: Any) =>
    val buf = new Array[Byte](WidthByType(HolodeskType.FLOAT))
    HolodeskSerdeHelper.serFloat(v, buf, 0)
    buf
  }

  // DOUBLE
  sers += { (v: Any) =>
    val buf = new Array[Byte](WidthByType(HolodeskType.DOUBLE))
    HolodeskSerdeHelper.serDouble(v, buf, 0)
    buf
  }

  // STRING
  sers += { (v: Any) =>
    // For variable-width codes the helper sizes and returns the buffer itself.
    HolodeskSerdeHelper.serString(v)
  }

  // TEXT
  sers += { (v: Any) =>
    HolodeskSerdeHelper.serText(v)
  }

  // ARRAY UNSUPPORTED
  sers += { (v: Any) =>
    // getType maps every array other than Array[Byte] to ARRAY, so serialize(v, getType(v)) ends
    // here for such values.
    throw new HolodeskException("Unsupported type")
  }

  // OTHER
  sers += { (v: Any) =>
    HolodeskSerdeHelper.serOther(v)
  }

  // BYTE
  desers += { (v: ColumnResult) =>
    // Fixed-width readers start at offset 0; the STRING and TEXT readers are passed the whole
    // ColumnResult.
    HolodeskSerdeHelper.deByte(v, 0)
  }

  // SHORT
  desers += { (v: ColumnResult) =>
    HolodeskSerdeHelper.deShort(v, 0)
  }

  // BOOLEAN
  desers += { (v: ColumnResult) =>
    HolodeskSerdeHelper.deBoolean(v, 0)
  }

  // INT
  desers += { (v: ColumnResult) =>
    HolodeskSerdeHelper.deInt(v, 0)
  }

  // LONG
  desers += { (v: ColumnResult) =>
    HolodeskSerdeHelper.deLong(v, 0)
  }

  // FLOAT
  desers += { (v: ColumnResult) =>
    HolodeskSerdeHelper.deFloat(v, 0)
  }

  // DOUBLE
  desers += { (v: ColumnResult) =>
    HolodeskSerdeHelper.deDouble(v, 0)
  }

  // STRING
  desers += { (v: ColumnResult) =>
    HolodeskSerdeHelper.deString(v)
  }

  // TEXT
  desers += { (v: ColumnResult) =>
    HolodeskSerdeHelper.deText(v)
  }

  // ARRAY
  desers += { (v: ColumnResult) =>
    throw new HolodeskException("Unsupported Method.")
  }

  // OTHER
  desers += { (v: ColumnResult) =>
    HolodeskSerdeHelper.deOther(v)
  }

  @inline
  def isNull(columnResult: ColumnResult): Boolean = {
    // A first byte of 1 marks null; the byte is read at getStart inside the array from getRef, so
    // a ColumnResult that is a slice of a larger buffer works.
    columnResult.getRef()(columnResult.getStart()) == 1
  }

  /**
   * The same null rule applied to a raw array at position start.
   */
  @inline
  def isNull(b: Array[Byte], start: Int): Boolean = if (b(start) == 1) true else false

  // -1 marks variable-width types
  val WidthByType = Array[Int](
    HolodeskSerdeHelper.ByteSize,
    HolodeskSerdeHelper.ShortSize,
    HolodeskSerdeHelper.BooleanSize,
    HolodeskSerdeHelper.IntSize,
    HolodeskSerdeHelper.LongSize,
    HolodeskSerdeHelper.FloatSize,
    HolodeskSerdeHelper.DoubleSize,
    HolodeskSerdeHelper.OtherSize,
    HolodeskSerdeHelper.OtherSize
  )

  /**
   * There is no default case, so null or a value of any unlisted class raises a MatchError.
   */
  def getType(v: Any): Int = {
    v match {
      case a: Byte => HolodeskType.BYTE
      case a: Short => HolodeskType.SHORT
      case a: Boolean => HolodeskType.BOOLEAN
      case a: Int => HolodeskType.INT
      case a: Long => HolodeskType.LONG
      case a: Float => HolodeskType.FLOAT
      case a: Double => HolodeskType.DOUBLE
      case a: String => HolodeskType.STRING
      case a: Text => HolodeskType.TEXT
      // Array[_] matches any array, and isInstanceOf[Array[Byte]] then checks the runtime element
      // class: Array[Byte] gives OTHER and, for example, Array[Int] gives ARRAY.
      case a: Array[_] => if (a.isInstanceOf[Array[Byte]]) HolodeskType.OTHER else HolodeskType.ARRAY
    }
  }
}

/**
 * primitiveType(idx) is the code of column idx, and secondaryType(idx) lists the element codes
 * when that column is an ARRAY.
 */
class HolodeskSerde(val colNum: Int, val primitiveType: Array[Int],
                    val secondaryType: Array[Array[Int]]) {
  type Ser = (Any, Int, Int) => Int
  /**
   * Each writer takes the value, the column index and a byte offset into res(idx), and returns a
   * byte count.
   */
  val sers = ArrayBuffer[Ser]()

  /**
   * While false, fixed-width writers give their column a new buffer; the ARRAY writer sets it true
   * so that element writes land in the buffer it has already sized.
   */
  var isInit: Boolean = false
  val res = new Array[Array[Byte]](colNum)

  // serialize
  sers += { (v: Any, idx: Int, offset: Int) =>
    // When called as an array element, offset is the element's running position rather than the 0
    // passed by putValue.
    startSerFixedLengthObject(res, HolodeskSerdeHelper.ByteSize, idx)
    HolodeskSerdeHelper.serByte(v, res(idx), offset)
    HolodeskSerdeHelper.ByteSize
  }

  // SHORT
  sers += { (v: Any, idx: Int, offset: Int) =>
    startSerFixedLengthObject(res, HolodeskSerdeHelper.ShortSize, idx)
    HolodeskSerdeHelper.serShort(v, res(idx), offset)
    HolodeskSerdeHelper.ShortSize
  }

  // BOOLEAN
  sers += { (v: Any, idx: Int, offset: Int) =>
    startSerFixedLengthObject(res, HolodeskSerdeHelper.BooleanSize, idx)
    HolodeskSerdeHelper.serBoolean(v, res(idx), offset)
    HolodeskSerdeHelper.BooleanSize
  }

  // INT
  sers += { (v: Any, idx: Int, offset: Int) =>
    startSerFixedLengthObject(res, HolodeskSerdeHelper.IntSize, idx)
    HolodeskSerdeHelper.serInt(v, res(idx), offset)
    HolodeskSerdeHelper.IntSize
  }

  // LONG
  sers += { (v: Any, idx: Int, offset: Int) =>
    startSerFixedLengthObject(res, HolodeskSerdeHelper.LongSize, idx)
    HolodeskSerdeHelper.serLong(v, res(idx), offset)
    HolodeskSerdeHelper.LongSize
  }

  // FLOAT
  sers += { (v: Any, idx: Int, offset: Int) =>
    startSerFixedLengthObject(res, HolodeskSerdeHelper.FloatSize, idx)
    HolodeskSerdeHelper.serFloat(v, res(idx), offset)
    HolodeskSerdeHelper.FloatSize
  }

  // DOUBLE
  sers += { (v: Any, idx: Int, offset: Int) =>
    startSerFixedLengthObject(res, HolodeskSerdeHelper.DoubleSize, idx)
    HolodeskSerdeHelper.serDouble(v, res(idx), offset)
    HolodeskSerdeHelper.DoubleSize
  }

  // STRING
  sers += { (v: Any, idx: Int, offset: Int) =>
    // Replaces res(idx) whatever isInit and offset are.
    res(idx) = HolodeskSerdeHelper.serString(v)
    res(idx).length
  }

  // TEXT
  sers += { (v: Any, idx: Int, offset: Int) =>
    res(idx) = HolodeskSerdeHelper.serText(v)
    res(idx).length
  }

  // ARRAY
  sers += { (v: Any, idx: Int, offset: Int) =>
    val av = v.asInstanceOf[Array[_]]

    // The buffer is sized as the sum of the element widths, taken from the column's element types
    // so that a null element is sized too.
    if (!isInit) {
      // Only the first av.length element codes are summed, so secondaryType(idx) needs at least
      // that many entries; for example codes [INT, DOUBLE] give IntSize + DoubleSize bytes.
      var width: Int = 0
      for (i <- 0 until av.length) {
        val t = secondaryType(idx)(i)
        width += HolodeskSerde.WidthByType(t)
      }
      res(idx) = new Array[Byte](width)
    }

    // Each element is written at the running offset inside res(idx), which the element writers
    // must reuse rather than replace. The byte count it returns moves the offset forward.
    val t: Array[Int] = secondaryType(idx)
    // This local shadows the offset parameter, so elements always start at byte 0 of the column's
    // buffer.
    var offset: Int = 0
    // The outer isInit value is saved here and restored after the loop.
    val wasInit = isInit
    isInit = true
    for (i <- 0 until av.length) {
      // With [INT, DOUBLE], the INT writes at 0 and returns IntSize, so the DOUBLE writes at
      // IntSize.
      offset += sers(t(i))(av(i), idx, offset)
    }
    isInit = wasInit
    // Returns the length of the whole buffer rather than the sum of the element counts.
    res(idx).length
  }

  // OTHER
  sers += { (v: Any, idx: Int, offset: Int) =>
    // Throws ClassCastException unless the value is an Array[Byte].
    val av = v.asInstanceOf[Array[Byte]]
    res(idx) = HolodeskSerdeHelper.serOther(av)
    res(idx).length
  }

  // deserialize
  type DeSer = (ColumnResult, Int, Int) => Any
  /**
   * Only the ARRAY reader uses idx, to look up the column's element codes.
   */
  val desers = ArrayBuffer[DeSer]()

  // BYTE
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    HolodeskSerdeHelper.deByte(b, offset)
  }

  // SHORT
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    HolodeskSerdeHelper.deShort(b, offset)
  }

  // BOOLEAN
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    HolodeskSerdeHelper.deBoolean(b, offset)
  }

  // INT
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    HolodeskSerdeHelper.deInt(b, offset)
  }

  // LONG
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    HolodeskSerdeHelper.deLong(b, offset)
  }

  // FLOAT
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    HolodeskSerdeHelper.deFloat(b, offset)
  }

  // DOUBLE
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    HolodeskSerdeHelper.deDouble(b, offset)
  }

  // STRING
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    HolodeskSerdeHelper.deString(b)
  }

  // TEXT
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    HolodeskSerdeHelper.deText(b)
  }

  // ARRAY
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    val t = secondaryType(idx)
    val av = new Array[Any](t.length)
    // Shadows the offset parameter, so elements are read from the start of the result.
    var offset: Int = 0
    var i: Int = 0
    // For example, codes [INT, INT] with getLength equal to IntSize: the first element is read at
    // 0, offset becomes IntSize, and the second element is null.
    while (i < t.length) {
      /* if all the left elements are null in the col, the bytes len will not changed */
      if (offset >= b.getLength) {
        av(i) = null
      } else {
        av(i) = desers(t(i))(b, idx, offset)
        // The offset advances by the table width, not by the bytes read, so later elements line up
        // only when element codes are fixed-width.
        offset += HolodeskSerde.WidthByType(t(i))
      }
      i += 1
    }
    // The result always has one slot per element code, with nulls for elements past the end of the
    // data.
    av
  }

  // OTHER
  desers += { (b: ColumnResult, idx: Int, offset: Int) =>
    HolodeskSerdeHelper.deOther(b)
  }

  /**
   * After this call, fixed-width writes give their columns new buffers again.
   */
  def init(): Unit = {
    isInit = false
  }

  @inline
  private def startSerFixedLengthObject(res: Array[Array[Byte]], w: Int, idx: Int) {
    if (!isInit) {
      res(idx) = new Array[Byte](w)
    }
  }

  /**
   * Compares the width with OtherSize, so the STRING and TEXT codes give false.
   */
  def isFixedWidthType(t: Int): Boolean = if (HolodeskSerde.WidthByType(t) == HolodeskSerdeHelper.OtherSize) false else true

  /**
   * The writer's byte count is discarded; the encoded bytes are read through
   * getCurrentValueBuffer.
   */
  def putValue(v: Any, idx: Int): Unit = {
    sers(primitiveType(idx))(v, idx, 0)
  }

  /**
   * Returns res itself, so later putValue calls change what the caller holds.
   */
  def getCurrentValueBuffer(): Array[Array[Byte]] = {
    res
  }

  def getValue(buf: ColumnResult, idx: Int, offset: Int = 0): Any = {
    desers(primitiveType(idx))(buf, idx, offset)
  }
}
