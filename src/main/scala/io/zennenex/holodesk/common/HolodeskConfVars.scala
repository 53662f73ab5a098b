/*
 * Holds the configuration key name for the radix trie hot spot setting.
 */
package io.zennenex.holodesk.common

object HolodeskConfVars {
  val RadixTrieHotSpotKey = "holodesk.radixtrie.hotspot.key"
}
