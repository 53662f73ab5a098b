/*
 * Declares an empty trait that has no members or behavior of its own.
 */
package io.zennenex.holodesk.compatibility

trait Compatibility {
}
