/*
 * Groups the column results of one row with its row number and length.
 */
package io.zennenex.holodesk.common

class RowResult(val data: Array[ColumnResult], val rowNo: Int, var rowLength: Long) {
}
