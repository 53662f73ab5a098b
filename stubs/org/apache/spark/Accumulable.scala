// Stand-in for the host Spark's Accumulable: a value tasks add to and the driver reads; in-process, so it is shared, not shipped.
package org.apache.spark

class Accumulable[R, T](initialValue: R, addTerm: (R, T) => R) extends Serializable {
  private var value_ : R = initialValue

  def add(term: T): Unit = synchronized { value_ = addTerm(value_, term) }

  def +=(term: T): Unit = add(term)

  def value: R = synchronized { value_ }
}
