/*
 * Serves variable-length rows in one of two layouts. With eachDataLength null, offset holds end
 * positions: row 0 is data[0, offset[0]) and row n is data[offset[n-1], offset[n]). Otherwise
 * offset holds start positions and eachDataLength the full length of each row. A row whose stored
 * length is shorter takes its leading bytes from the previous row, and the result is cached in
 * sortedRecord.
 */
package io.zennenex.holodesk.utils;

import io.zennenex.holodesk.common.ByteArrayColumnResult;

public class FastDataColumnNoHomoWidth extends FastDataColumn {

    private short[] eachDataLength;

    private ByteArrayColumnResult[] sortedRecord;

    public FastDataColumnNoHomoWidth(short[] eachDataLength, int [] offset, byte[] data, int itemSize) {
        this.offset = offset;
        this.eachDataLength = eachDataLength;
        this.data = data;
        if (eachDataLength != null)
            sortedRecord = new ByteArrayColumnResult[eachDataLength.length];
        this.itemSize = itemSize;
    }


    @Override
    public ByteArrayColumnResult get(int rowNum) {
        if (eachDataLength == null){
            // Example: offset {3, 7} makes row 1 the 4 bytes starting at 3.
            if (rowNum > 0) {
                int l = offset[rowNum] - offset[rowNum-1];
                return new ByteArrayColumnResult(data, offset[rowNum-1], l);
            }
            return new ByteArrayColumnResult(data, 0, offset[0]);
        }
        if (sortedRecord[rowNum] != null)
            return sortedRecord[rowNum];
        int datalength = 0;
        if (rowNum == offset.length - 1) {
            datalength = data.length - offset[offset.length - 1];
        } else {
            datalength = offset[rowNum + 1] - offset[rowNum];
        }

        ByteArrayColumnResult fres;
        // A shorter entry only stores its suffix; the prefix comes from the previous row.
        if (datalength != eachDataLength[rowNum]) {
            byte[] b = new byte[eachDataLength[rowNum]];
            ByteArrayColumnResult res = get(rowNum - 1);
            // Example: eachDataLength 5 with 2 stored bytes takes the first 3 bytes from the
            // previous row, which must be at least that long.
            final int compressStartIdx = eachDataLength[rowNum] - datalength;

            System.arraycopy(res.array(), res.start(), b, 0, compressStartIdx);
            System.arraycopy(data, offset[rowNum], b, compressStartIdx, datalength);
            fres = new ByteArrayColumnResult(b, 0, b.length);
        }  else {
            fres = new ByteArrayColumnResult(data, offset [rowNum], eachDataLength[rowNum]);
        }
        sortedRecord[rowNum] = fres;

        return fres;
    }





}
