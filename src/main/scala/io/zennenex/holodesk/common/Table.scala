/*
 * Holds one table's name, columns, checkpoint location, recovery policy, meta type, time window
 * settings and optional cube, and serializes them through Externalizable. The recovery policy and
 * checkpoint path setters change their field and then push the whole table to the meta master
 * chosen by metaType. The column name and index maps are built on first request and cached.
 * readExternal must read fields in exactly the order writeExternal writes them.
 */
package io.zennenex.holodesk.common

import java.io.{Externalizable, ObjectInput, ObjectOutput}
import scala.collection.mutable.HashMap
import io.zennenex.holodesk.{HolodeskException}
import io.zennenex.holodesk.metastore.{HolodeskRecoveryPolicy, HolodeskMeta, RecoverySameNode}

class Table(var name: String = "",
            var columns: Array[Column] = Array[Column](),
            private var checkPointRootPath: String = "",
            private var recoveryPolicy: HolodeskRecoveryPolicy = new RecoverySameNode(),
            private var metaType: Int,
            private var timeWindow: Long = -1,
            private var windowTimeout: Long = -1,
            private var cube: Cube = null) extends Externalizable {

  // A negative timeWindow means the window is disabled, so timeWindow 0 with windowTimeout -1
  // throws here.
  if(timeWindow >= 0 && windowTimeout < 0) {
    throw new HolodeskException("Please specify window timeout when you enabled timewindow in holodesk.")
  }

  def this() {
    // Externalizable needs a no-arg constructor, and metaType has no default, so 0 is passed;
    // readExternal then overwrites every field.
    this(metaType = 0)
  }

  /**
   * return the time window, @see timeWindow
   */
  def getWindow() : Long = {
    return this.timeWindow
  }

  /**
   * return the timeout, @see windowTimeout
   */
  def getWindowTimeout() : Long = {
    return this.windowTimeout
  }

  private def updateTable: Boolean = {
    // The Boolean returned by the meta master is ignored by both setters.
    HolodeskMeta.getHolodeskMetaMaster(metaType).updateTable(this)
  }

  /**
   * get cube for the table.
   */
  def getCube() : Cube = {
    return this.cube
  }

  /**
   * Set checkpointing recovery policy for a table.
   */
  def setRecoveryPolicy(policy: HolodeskRecoveryPolicy): Unit = {
    recoveryPolicy = policy
    updateTable
  }

  /**
   * Get checkpointing recovery policy for a table.
   */
  def getRecoveryPolicy(): HolodeskRecoveryPolicy = {
    return recoveryPolicy
  }

  /**
   * Set root directory for table checkpointing.
   */
  def setCheckPointRootPath(dir: String): Unit = {
    // Null becomes an empty string, so isCheckPointed reports false and writeUTF gets a non-null
    // value.
    if (dir == null) {
      checkPointRootPath = ""
    } else {
      checkPointRootPath = dir
    }
    updateTable
  }

  /**
   * Returns whether the table has been checkpointed.
   */
  def isCheckPointed(): Boolean = {
    return checkPointRootPath != null && !checkPointRootPath.isEmpty
  }

  /**
   * Returns where the table has been checkpointed.
   */
  def getCheckPointRootPath(): String = {
    return checkPointRootPath
  }

  /**
   * Returns checkpointing path including table name.
   */
  def getCheckPointPath(): String = {
    // Root "/ckpt" and name "Sales" give "/ckpt/sales"; an empty root gives "/sales".
    return checkPointRootPath + "/" + name.toLowerCase
  }

  override def toString(): String = {
    val sb = new StringBuffer()
    // Produces text such as "Table: t Columns: 0:a, 1:b", using each Column's toString.
    sb.append("Table: ").append(name).append(" Columns: ")
      .append(columns.zipWithIndex.map { ci => ci._2 + ":" + ci._1 }.mkString(", "))
    sb.toString
  }

  override def writeExternal(out: ObjectOutput): Unit = {
    out.writeUTF(name)
    out.writeUTF(checkPointRootPath)
    // write stores only the low byte, so the policy code must fit in 0 to 255 to survive in.read.
    out.write(HolodeskRecoveryPolicy.toInt(recoveryPolicy))
    out.writeInt(columns.length)
    columns.foreach(_.writeExternal(out))
    out.writeInt(metaType)
    out.writeLong(timeWindow)
    out.writeLong(windowTimeout)

    // A flag byte comes before the cube, 0 for none and 1 when an object follows.
    if(null == cube) out.write(0)
    else {
      out.write(1)
      out.writeObject(cube)
    }
  }

  override def readExternal(in: ObjectInput): Unit = {
    name = in.readUTF()
    checkPointRootPath = in.readUTF()
    recoveryPolicy = HolodeskRecoveryPolicy.apply(in.read())
    val size = in.readInt()
    columns = new Array[Column](size)
    0 until size foreach { i => columns(i) = new Column; columns(i).readExternal(in) }
    metaType = in.readInt()
    // Older streams end after metaType, so no bytes left means the window fields are absent and
    // are set to -1.
    if(in.available() == 0) {
      // backward compatibility
      timeWindow = -1
      windowTimeout = -1
    } else {
      timeWindow = in.readLong()
      windowTimeout = in.readLong()
    }
    // A stream that ends here, or a 0 flag byte, both leave the table without a cube.
    if(in.available() == 0) {
      cube = null
    } else if(in.read() == 0) {
      cube = null
    } else {
      // read cube
      cube = in.readObject().asInstanceOf[Cube]
    }
  }

  def getColumnType: Array[Int] = {
    columns.map(_.columnType)
  }
  private var column2Id: HashMap[String, Int] = null
  private var id2Column: HashMap[Int, String] = null
  def getColumn2Id: HashMap[String, Int] = {
    if (column2Id == null) {
      column2Id = new HashMap
      // Filtering before zipWithIndex numbers only the named columns, so ["a", "", "b"] gives a to
      // 0 and b to 1; a repeated name keeps its later index.
      columns.filter(!_.columnName.isEmpty)
        .zipWithIndex
        .foreach(ci => column2Id += ((ci._1.columnName, ci._2)))
    }
    column2Id
  }
  def getId2Column: HashMap[Int, String] = {
    if (id2Column == null) {
      id2Column = new HashMap
      // Uses the same numbering as getColumn2Id, so the two maps are inverses of each other.
      columns.filter(!_.columnName.isEmpty)
        .zipWithIndex
        .foreach(ci => id2Column += ((ci._2, ci._1.columnName)))
    }
    id2Column
  }
}
