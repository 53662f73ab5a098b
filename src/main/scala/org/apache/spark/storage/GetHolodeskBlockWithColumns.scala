/*
 * Request for a block's chosen columns, optional start/length range and UUID.
 */
package org.apache.spark.storage

import java.util.UUID

private[spark] case class GetHolodeskBlockWithColumns(
    id: BlockId,
    columns: Array[Boolean],
    start: Int = -1,
    length: Int = -1,
    uuid: UUID = null)
