package io.zennenex.holodesk.common

import java.io.{ObjectInput, ObjectOutput, Externalizable}

import io.zennenex.holodesk.collection.IntCollection

/**
 * Collections are kept sorted by ascending size, so the smallest column groupings come first.
 */
class Cube(var cube: Array[IntCollection]) extends Externalizable {
  if (cube != null && cube.size > 0) {
    cube = cube.sortWith(compIntCollection)
  }

  /**
   * No-argument constructor required by Externalizable; cube stays null until readExternal fills
   * it.
   */
  def this() {
    this(null)
  }

  /**
   * function for comparing cube collection.
   */
  @inline
  private def compIntCollection(e1: IntCollection, e2: IntCollection) : Boolean = {
    return e1.size < e2.size
  }

  /**
   * return true if columns xs as a whole can be cubed, i.e. aggregated.
   */
  def canCube(xs: Array[Int]): Boolean = {
    return cube.contains(new IntCollection(xs))
  }

  /**
   * return true if column xs  can be cubed.
   */
  def canCube(xs: Int): Boolean = {
    return cube.contains(new IntCollection(Array(xs)))
  }


  override def writeExternal(out: ObjectOutput): Unit = {
    // The count is written before the collections because readExternal sizes its array from it.
    out.writeInt(cube.length)
    cube.foreach(out.writeObject(_))
  }

  override def readExternal(in: ObjectInput): Unit = {
    val len = in.readInt()
    cube = new Array[IntCollection](len)
    for(i <- 0 until len) {
      cube(i) = in.readObject().asInstanceOf[IntCollection]
    }
  }
}
