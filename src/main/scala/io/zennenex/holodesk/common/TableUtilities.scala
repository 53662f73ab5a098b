/*
 * Turns a cube string into a Cube: '|' separates groups, ',' separates columns, and each group
 * becomes an IntCollection of the matching column ids.
 */
package io.zennenex.holodesk.common

import io.zennenex.holodesk.HolodeskException
import io.zennenex.holodesk.collection.IntCollection
import org.apache.spark.Logging

import scala.collection.mutable.HashMap

object TableUtilities extends Logging {

  def getCube(column2IdMap: HashMap[String, Int], cubeStr: String,
              allowSingleColumnAsCube: Boolean): Cube = {
    val cubeToken = cubeStr.split('|')
    val collections = cubeToken.map { token =>
      val cs = token.split(',')
      // A one-column group throws unless allowSingleColumnAsCube is set, in which case it only
      // logs a warning.
      if(cs.length == 1) {
        if(!allowSingleColumnAsCube) {
          throw new HolodeskException("Don't create cube in single column, use holodesk.index instead.")
        } else {
          log.warn("Don't create cube in single column, use holodesk.index instead.")
        }
      }
      val ids = cs.map{c =>
        // Names are upper-cased and trimmed before lookup, so "a, b" finds A and B; an unknown
        // name throws.
        column2IdMap.get(c.toUpperCase.trim) match {
          case None => throw new HolodeskException("Can't build cube in column %s.".format(c))
          case Some(x) => x
        }
      }
      log.info(s"Create cube for column : ${cs.mkString(",")}")
      new IntCollection(ids)
    }
    new Cube(collections)
  }
}
