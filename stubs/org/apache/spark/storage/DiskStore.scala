// Stand-in for the modified Spark's disk and ramdisk stores with reserve(): a reserved block is an empty file in the store's directory (not pre-sized); the reserved sizes count against the store's capacity.
package org.apache.spark.storage

import java.io.File

import scala.collection.mutable

class DiskStore(blockManager: BlockManager, diskBlockManager: DiskBlockManager, maxSize: Long) {
  private val reserved = new mutable.HashMap[BlockId, Long]
  private var reservedBytes = 0L

  /**
   * Returns (file, level) for a new block file; (null, null) when the store has no room for size
   * bytes; null when the block's file already exists, so this id cannot be used.
   */
  def reserve(blockId: BlockId, size: Long, level: StorageLevel): (File, StorageLevel) = {
    val res = synchronized {
      if (maxSize - reservedBytes < size) {
        (null, null)
      } else {
        val file = diskBlockManager.getFile(blockId)
        if (!file.createNewFile()) {
          null
        } else {
          reserved(blockId) = size
          reservedBytes += size
          (file, level)
        }
      }
    }
    if (res != null && res._2 != null) blockManager.reportBlockAdded(blockId)
    res
  }

  def contains(blockId: BlockId): Boolean = diskBlockManager.containsBlock(blockId)

  def remove(blockId: BlockId): Boolean = synchronized {
    reservedBytes -= reserved.remove(blockId).getOrElse(0L)
    diskBlockManager.getFile(blockId).delete()
  }
}
