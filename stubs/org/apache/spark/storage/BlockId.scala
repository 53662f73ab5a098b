// Stand-in for the host Spark's BlockId: a block known by its name, equal to another of the same name; parsed back from a name (this JVM holds only Holodesk blocks).
package org.apache.spark.storage

abstract class BlockId extends Serializable {
  def name: String

  override def toString: String = name

  override def hashCode: Int = name.hashCode

  override def equals(other: Any): Boolean = other match {
    case o: BlockId => getClass == o.getClass && name == o.name
    case _ => false
  }
}

object BlockId {
  def apply(name: String): BlockId = HolodeskBlockId.fromName(name) match {
    case Some(id) => id
    case None => throw new IllegalStateException("Unrecognized BlockId: " + name)
  }
}
