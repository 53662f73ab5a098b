/*
 * Decodes a table's stored block-id list into a set, accepting two record layouts. When the bytes
 * begin with HOLODESK_MAGIC_NUMBER, each record is a long, four ints and an end-time long (28
 * bytes). Otherwise the whole array is records of a long and four ints (24 bytes).
 */
package io.zennenex.holodesk.utils

import java.io.DataInputStream

import it.unimi.dsi.fastutil.io.FastByteArrayInputStream
import org.apache.spark.Logging
import org.apache.spark.storage.HolodeskBlockId

import scala.collection.mutable

private[holodesk] object HolodeskBlockReader extends Logging {

  def read(tableName: String, data: Array[Byte]): mutable.HashSet[HolodeskBlockId] = {
    // Lower-cased to match the lower-cased table node names that ZKUtils builds, so every decoded
    // id carries the same table name.
    val tn = tableName.toLowerCase
    var dataBuffer = new FastByteArrayInputStream(data)
    var in = new DataInputStream(dataBuffer)
    val hs = new mutable.HashSet[HolodeskBlockId]

    // The length test stops readInt from throwing on arrays shorter than the four-byte header.
    if (data.length < 4 || in.readInt != HOLODESK_MAGIC_NUMBER) {
      // no magic number: entries carry no end time, re-read from the start
      dataBuffer = new FastByteArrayInputStream(data)
      in = new DataInputStream(dataBuffer)
      while (in.available() > 0) {
        val block =
          new HolodeskBlockId(tn, in.readLong, in.readInt, in.readInt, in.readInt, in.readInt)
        hs.add(block)
      }
    }
    else {
      while (in.available() > 0) {
        val block =
          new HolodeskBlockId(tn, in.readLong, in.readInt, in.readInt, in.readInt, in.readInt, in.readLong)
        hs.add(block)
      }
    }

    hs
  }

  val HOLODESK_MAGIC_NUMBER = 75124

}
