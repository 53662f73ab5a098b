/*
 * Holds filter flags that can change at runtime, and combines two of them to decide whether a
 * filter operator can be skipped.
 */
package io.zennenex.holodesk.context

/**
  * HolodeskRuntimeContext store runtime variable values
  */
class HolodeskRuntimeContext extends Serializable {
  var pushdownAllFilters: Boolean = false
  var skipFilterAutomatic: Boolean = false
  /**
   * Transient, so Java serialization does not write it and a deserialized copy reads it as false.
   */
  @transient var hasFilterAll: Boolean = false

  def setPushdownAllFilters(v :Boolean): Unit ={
    this.pushdownAllFilters = v
  }

  def setSkipFilterAutomatic(v :Boolean): Unit ={
    this.skipFilterAutomatic = v
  }

  def setHasFilterAll(v :Boolean): Unit ={
    this.hasFilterAll = v
  }

  /**
   * True only when both flags are set; skipFilterAutomatic plays no part.
   */
  def skipFilterOperator(): Boolean = {
    pushdownAllFilters && hasFilterAll
  }

  /**
   * Unlike serialization, clone also copies hasFilterAll.
   */
  override def clone(): HolodeskRuntimeContext = {
    val clone = new HolodeskRuntimeContext
    clone.pushdownAllFilters = this.pushdownAllFilters
    clone.skipFilterAutomatic = this.skipFilterAutomatic
    clone.hasFilterAll = this.hasFilterAll
    clone
  }
}
