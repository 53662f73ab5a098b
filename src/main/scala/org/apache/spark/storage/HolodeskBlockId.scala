package org.apache.spark.storage

/**
 * A Holodesk block: the segment file that one executor writes for a table. Its name, and so its
 * equality and hash, come from tableName, millsTime and blockManagerId (the writing executor's
 * number) only, e.g. "holodesk_orders_1500000000000_3"; start and length (the bytes to read, the
 * whole file when length is negative), blockNum (row blocks in the file) and endTime (0: none)
 * ride along.
 */
class HolodeskBlockId(
    val tableName: String,
    val millsTime: Long,
    val blockManagerId: Int,
    var start: Int,
    var length: Int,
    var blockNum: Int,
    var endTime: Long)
  extends BlockId {

  def this(tableName: String, millsTime: Long, blockManagerId: Int, start: Int, length: Int,
           blockNum: Int) = this(tableName, millsTime, blockManagerId, start, length, blockNum, 0L)

  def this(tableName: String, millsTime: Long, blockManagerId: Int) =
    this(tableName, millsTime, blockManagerId, 0, -1, 0)

  override def name: String =
    HolodeskBlockId.Prefix + tableName + "_" + millsTime + "_" + blockManagerId
}

object HolodeskBlockId {
  val Prefix = "holodesk_"

  // The table name may itself hold '_', so the two numbers are taken from the end.
  private val NameRegex = (Prefix + "(.+)_(-?\\d+)_(-?\\d+)").r

  def fromName(name: String): Option[HolodeskBlockId] = name match {
    case NameRegex(tableName, millsTime, blockManagerId) =>
      Some(new HolodeskBlockId(tableName, millsTime.toLong, blockManagerId.toInt))
    case _ => None
  }
}
