package io.zennenex.holodesk.collection

import java.util

/**
 * An immutable tuple of ints with value equality, usable as a hash key. A set of column ids is
 * built with `new IntCollection(ids)`, which sorts them so that any order gives the same
 * collection; `new IntCollection(values, false)` keeps the values in the given order.
 */
class IntCollection(values: Array[Int], sorted: Boolean)
  extends java.lang.Iterable[Integer] with Serializable {

  private val elems: Array[Int] = if (sorted) values.sorted else values.clone()

  def this(ids: Array[Int]) = this(ids, true)

  def size: Int = elems.length

  def apply(i: Int): Int = elems(i)

  override def iterator(): util.Iterator[Integer] = new util.Iterator[Integer] {
    private var i = 0
    override def hasNext: Boolean = i < elems.length
    override def next(): Integer = { i += 1; elems(i - 1) }
  }

  override def equals(other: Any): Boolean = other match {
    case o: IntCollection => util.Arrays.equals(elems, o.elems)
    case _ => false
  }

  override def hashCode(): Int = util.Arrays.hashCode(elems)

  override def toString: String = elems.mkString("(", ",", ")")
}
