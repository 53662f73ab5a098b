package io.zennenex.holodesk.utils;

import io.zennenex.holodesk.common.ByteArrayColumnResult;

/**
 * The binary searches require get(i) to be ascending in the order of compareBytes for 0 <= i <
 * itemSize.
 */
public abstract class FastDataColumn {

    /**
     * Stays -1 until a subclass sets the row count.
     */
    protected int itemSize = -1;

    protected int[] offset;

    protected byte[] data;

    public abstract ByteArrayColumnResult get(int rowNum);


    private final int compareBytes(ByteArrayColumnResult a, byte [] b) {
        return Bytes.compareTo(a.array(), a.start(), a.length(), b, 0, b.length);
    }


    /**
     * Bit 0 of value picks the direction: L_* gives -1 and R_* gives +1. Bit 1 marks an open
     * bound.
     */
    enum SearchType {
        /**
         * [v, ...
         */
        L_CLOSED(0),

        /**
         * ...,v]
         */
        R_CLOSED(1),

        /**
         * (v, ...
         */
        L_OPENED(2),

        /**
         * ...,v)
         */
        R_OPENED(3);

        SearchType(int v) {
            this.value = v;
        }

        int value;

        private int direct() {
            return Direct[value&0x01];
        }

        //0: closed, 1: opened
        private int closed() {
            return (value&0x02)>>1;
        }

        static int [] Direct = new int []{-1, 1};
    }




    /**
     * Returns an index only when exactly one row equals v. A missing value or duplicates give -1.
     */
    public int binarySearch(byte [] v) {
        int [] res = binarySearchRange(v, true, v, true);
        if (res[0] == res[1]&&res[0]!=-1&&res[1]!=-1)
            return res[0];
        return -1;
    }

    /**
     * Returns inclusive {first, last} row indexes, where -1 means no row meets that bound. A null
     * or empty bound means no limit, and an empty column gives {-1, -1}.
     */
    public int [] binarySearchRange(byte[] l, boolean isLClosed, byte[] r, boolean isRClosed) {
        if (0 == itemSize)
            return new int []{-1, -1};

        int [] pos = new int [2];
        //Single item;
        if (r == l && isLClosed && isRClosed) {
            pos[0] = binarySearch(-1, itemSize, l, SearchType.L_CLOSED);
            pos[1] = binarySearch(-1, itemSize, r, SearchType.R_CLOSED);
            return pos;
        }

        //If left limit is no good, select first index.
        if (l == null || l.length == 0)
            pos[0] = 0;
        else
            pos[0] = binarySearch(-1, itemSize, l, isLClosed ? SearchType.L_CLOSED : SearchType.L_OPENED);

        //If right limit is no good, select last index.
        if (r == null || r.length == 0)
            pos[1] = itemSize - 1;
        else
            pos[1] = binarySearch(-1, itemSize, r, isRClosed ? SearchType.R_CLOSED : SearchType.R_OPENED);

        return pos;
    }



    /**
     * Searches the open interval (l, r); starting with l = -1 and r = itemSize covers every row.
     */
    private int binarySearch(int l, int r, byte [] target, SearchType type)
    {
        int direct = type.direct();
        int closed = type.closed();

        boolean allowEqual = closed == 0;
        // The shift floors, so the pair (-1, 0) gives mid -1. That skips the comparison, and
        // compRes stays below the target.
        int mid = (l + r) >> 1;

        int compRes = -1;
        if (mid > -1) {
            ByteArrayColumnResult v = get(mid);
            compRes = compareBytes(v, target);
        }

        // When nothing equal is found, L searches take r (the first larger row) and R searches
        // take l (the last smaller row). Out-of-range answers become -1.
        if (r - l == 1) { //Terminal condition..
            if (compRes == 0) { //Equals, return the position
                if (allowEqual) { //if is includes [v or v]
                    return mid;
                } else { //not includes (v or v)
                    if (direct == -1 && mid < itemSize - 1) //Search for [,(
                        return mid + 1;
                    if (direct == 1 && mid > 0) //Search for ],)
                        return mid - 1;

                    return -1; //Can't find possible value
                }
            } else { //not equal,
                if (direct < 0 && r < itemSize) // if searching for [ or (
                    return r;
                if (direct > 0 && l > -1)
                    return l;

                return -1;
            }
        }
        if (compRes > 0)
            return binarySearch(l, mid, target, type);
        else if (compRes < 0)
            return binarySearch(mid, r, target, type);
        else if (compRes == 0) {
            // With a closed bound the search keeps narrowing into the run of equal values, to its
            // first row for [ and its last for ].
            if (allowEqual)
                return direct == 1 ? binarySearch(mid, r, target, type) : binarySearch(l, mid, target, type);
            // With an open bound an equal row is not accepted, so the search keeps narrowing past
            // the whole run of equal values.
            if (direct == 1) //Searching for ],)
                return binarySearch(l, mid, target, type);
            else
                return binarySearch(mid, r, target, type);
        }

        throw new RuntimeException("Internal error.");
    }
}
