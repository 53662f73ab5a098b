/*
 * An empty object in the storage package; it declares no members.
 */
package org.apache.spark.storage

object HolodeskBlockManagerMessage {

}
