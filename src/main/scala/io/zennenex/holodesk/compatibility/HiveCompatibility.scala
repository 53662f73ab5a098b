/*
 * Declares an empty class with no fields, methods or constructor parameters.
 */
package io.zennenex.holodesk.compatibility

class HiveCompatibility {
}
