/*
 * Serves rows of exactly homowidth bytes. With offset null, rows are packed back to back and row n
 * starts at n*homowidth. Otherwise offset[n] is where row n is stored, and a row may keep only the
 * suffix that differs from the previous row. Rows rebuilt this way are cached in sortedRecord.
 */
package io.zennenex.holodesk.utils;

import io.zennenex.holodesk.common.ByteArrayColumnResult;

public class FastDataColumnHomoWidth extends FastDataColumn {

    protected int homowidth;

    private ByteArrayColumnResult[] sortedRecord;

    public FastDataColumnHomoWidth(int homowidth, int [] offset, byte[] data, int itemSize) {
        this.homowidth = homowidth;
        this.data = data;

        this.offset = offset;
        if (offset != null)
            sortedRecord = new ByteArrayColumnResult[offset.length];
        this.itemSize = itemSize;
    }

    @Override
    public ByteArrayColumnResult get(int rowNum) {
        if (offset == null)
            return new ByteArrayColumnResult(data, rowNum*homowidth, homowidth);
        if (sortedRecord[rowNum] != null)
            return sortedRecord[rowNum];
        int datalength = 0;
        // The last row runs to the end of data.
        if (rowNum == offset.length - 1) {
            datalength = data.length - offset[offset.length - 1];
        } else {
            datalength = offset[rowNum + 1] - offset[rowNum];
        }

        ByteArrayColumnResult fres;
        // A shorter entry only stores its suffix; the prefix comes from the previous row.
        if (datalength != homowidth) {
            byte[] b = new byte[homowidth];
            ByteArrayColumnResult res = get(rowNum - 1);
            // Example: homowidth 4, previous row "abcd", stored bytes "xy" (datalength 2) gives
            // compressStartIdx 2 and the row "abxy". Row 0 must be stored at full width, or this
            // would ask for row -1.
            final int compressStartIdx = homowidth - datalength;

            System.arraycopy(res.array(), res.start(), b, 0, compressStartIdx);
            System.arraycopy(data, offset[rowNum], b, compressStartIdx, datalength);
            fres = new ByteArrayColumnResult(b, 0, b.length);
        }  else {
            fres = new ByteArrayColumnResult(data, offset [rowNum], homowidth);
        }
        sortedRecord[rowNum] = fres;

        return fres;
    }

}
