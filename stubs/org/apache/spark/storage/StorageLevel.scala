// Stand-in for the modified Spark's StorageLevel: where a reserved block file lives, on the ramdisk (RAMFS_AND_DISK) or on disk (DISK_ONLY).
package org.apache.spark.storage

class StorageLevel private (val description: String) extends Serializable {
  override def toString: String = description
}

object StorageLevel {
  val RAMFS_AND_DISK = new StorageLevel("RAMFS_AND_DISK")
  val DISK_ONLY = new StorageLevel("DISK_ONLY")
}
