/*
 * Describes a column by name and an indexed flag, and derives the column's block storage type from
 * that flag. Indexed columns get the radix-trie block type and all others the hash-dictionary
 * type.
 */
package io.zennenex.holodesk.common

import java.io.{Externalizable, ObjectInput, ObjectOutput}

import io.zennenex.holodesk.storage.ds.column.block.{HashDictionaryColumnBlockDS, RadixTrieColumnBlockDS}

/* Column definition */
class Column(var isIndexed: Boolean = false,
             var columnType: Int = -1,
             var columnName: String = "") extends Externalizable {

  // This runs in the constructor, so any columnType argument is overwritten with the value that
  // matches isIndexed.
  syncColumnType()

  private def syncColumnType() = {
    if (isIndexed) columnType = RadixTrieColumnBlockDS.Type
    else columnType = HashDictionaryColumnBlockDS.Type
  }

  def setIndexed(isIndexed: Boolean) = {
    this.isIndexed = isIndexed
    syncColumnType()
  }

  override def toString() = {
    (if (columnName.isEmpty) "DFT" else columnName) +
      (if (isIndexed) "(O)" else "(X)")
  }

  override def writeExternal(out: ObjectOutput): Unit = {
    out.writeBoolean(isIndexed)
    out.writeInt(columnType)
    out.writeUTF(columnName)
  }

  /**
   * Reads the fields in the same order writeExternal writes them, and keeps the stored columnType
   * as it is rather than deriving it again.
   */
  override def readExternal(in: ObjectInput): Unit = {
    isIndexed = in.readBoolean()
    columnType = in.readInt()
    columnName = in.readUTF()
  }
}
