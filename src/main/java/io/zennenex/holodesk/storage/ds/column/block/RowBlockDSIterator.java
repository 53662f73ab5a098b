/*
 * Walks the rows of one row block, skipping rows whose bit is clear in the filter bit set (a null
 * set keeps every row), and for each kept row gathers the read columns into a RowResult. hasNext
 * does the advancing and next only reads, so callers must call hasNext before each next.
 */
package io.zennenex.holodesk.storage.ds.column.block;

import io.zennenex.holodesk.common.ColumnResult;
import io.zennenex.holodesk.common.RowResult;

import java.util.BitSet;
import java.util.Iterator;

/* Iterate the configured columns over the rows that pass the filter */
public class RowBlockDSIterator implements Iterator<RowResult> {

    RowBlockDS rbd;
    BitSet finalBitSet;
    ColumnResult[] row;

    RowBlockDSIterator(RowBlockDS rbd, BitSet finalBitSet) {
        this.rbd = rbd;
        this.finalBitSet = finalBitSet;
        row = new ColumnResult[rbd.colNums];
    }

    /**
     * idx equal to offset means the row at idx was already returned; both start at -1, so the
     * first hasNext moves to row 0.
     */
    int offset = -1;
    int idx = -1;

    @Override
    public boolean hasNext() {
        // If this ROW_BLOCK does not pass filter check, return false
        if (!rbd.blockPassedFilter) return false;
        if (idx == offset) {
            do {
                idx++;
            } while (idx != rbd.rowNums &&
                    (finalBitSet != null && !finalBitSet.get(idx)));
        }
        return idx < rbd.rowNums;
    }


    @Override
    public RowResult next() {
        long len = 0;
        for (int i = 0; i < rbd.readCols.size(); ++i) {
            int colIdx = rbd.readCols.get(i);
            row[colIdx] = rbd.columnBlocks[colIdx].get(idx);
            if (row[colIdx] != null) len += row[colIdx].getLength();
        }
        RowResult rr = new RowResult(row, idx, len);
        offset = idx;
        return rr;
    }

    @Override
    public void remove() {
        throw new RuntimeException("Unsupported method.");
    }
}
