// Stand-in for the host Spark's DiskBlockManager: maps a block to its file in one local directory of one executor.
package org.apache.spark.storage

import java.io.File
import java.nio.file.Files

class DiskBlockManager(rootDir: String, executorId: String) {
  val localDir: File = {
    new File(rootDir).mkdirs()
    Files.createTempDirectory(new File(rootDir).toPath, "blockmgr-" + executorId + "-").toFile
  }

  def getFile(blockId: BlockId): File = new File(localDir, blockId.name)

  def containsBlock(blockId: BlockId): Boolean = getFile(blockId).exists()

  def getAllBlocks: Seq[BlockId] =
    Option(localDir.list()).map(_.toSeq).getOrElse(Nil).flatMap(HolodeskBlockId.fromName)

  def stop(): Unit = {
    Option(localDir.listFiles()).foreach(_.foreach(_.delete()))
    localDir.delete()
  }
}
