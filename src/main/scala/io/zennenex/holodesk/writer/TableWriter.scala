/*
 * Declares an empty class that has no members.
 */
package io.zennenex.holodesk.writer

class TableWriter {
}
