/*
 * Groups a row block's row positions under a key tuple, where keys identify the group and y holds
 * the row indices in it. getNoAxisX puts every selected row into one group with no keys.
 * getAxisXFromInvertedIndex makes one group per inverted-list position and drops empty ones.
 * Equality and hashing use keys only.
 */
package io.zennenex.holodesk.storage.ds.statistics;

import io.zennenex.holodesk.storage.ds.column.block.RowBlockDS;
import io.zennenex.holodesk.utils.FastInvertedIndex;
import io.zennenex.holodesk.utils.FastInvertedIndexRef;

import java.util.ArrayList;
import java.util.BitSet;

public class AxisX {
	// Assumes a full row block holds 65000 rows.
	private static Integer[] WholeX = new Integer[RowBlockDS.MaxRecords];
	
	static {
		for (int i = 0; i < RowBlockDS.MaxRecords; ++i) {
			WholeX[i] = i;
		}
	}

	public int[] keys;
	
	public Integer[] y;

	public AxisX(int[] keys) {
		this.keys = keys;
	}

	public AxisX(int key) {
		this.keys = new int[] { key };
	}

	public void setY(Integer[] y) {
		this.y = y;
	}

	public Integer[] getY() {
		return y;
	}
	
	/**
	 * Polynomial hash over keys, consistent with the element-wise comparison in equals; for
	 * example, keys {1,2} give 1*31+2 = 33. y plays no part.
	 */
	public int hashCode() {
		int hash = 0;
		for (int key: keys) {
			hash = hash * 31 + key;
		}
		return hash;
	}

	public boolean equals(Object other) {
		if (other instanceof AxisX) {
			AxisX o = (AxisX) other;
			
			if (o == this || o.keys == keys) {
				return true;
			}
			
			if (o.keys.length != keys.length) {
				return false;
			}

			boolean equals = true;
			
			for (int i = 0; i < keys.length; ++i) {
				if (keys[i] != o.keys[i]) {
					equals = false;
					break;
				}
			}
			
			return equals;
		} else {
			return false;
		}
	}
	
	public static AxisX[] getNoAxisX(int blockSize, BitSet bitSet) {
		// Fast path: the shared WholeX array is returned as y, so callers must not modify it.
		if (blockSize == RowBlockDS.MaxRecords && bitSet == null) {
			AxisX x = new AxisX(new int[0]);
			x.setY(WholeX);
			return new AxisX[] {x};
		}
		
		ArrayList<Integer> ruler = new ArrayList<Integer>();
		AxisX[] x = new AxisX[] {new AxisX(new int[0])};
		
		for (int i = 0; i < blockSize; ++i) {
			// A null bitSet keeps every row below blockSize; otherwise only set bits count. For
			// example, bits {0,3} with blockSize 5 give y = {0,3}.
			if (bitSet == null || bitSet.get(i)) {
				ruler.add(i);
			}
		}
		
		x[0].setY(ruler.toArray(new Integer[0]));
		
		return x;
	}

	public static AxisX[] getAxisXFromInvertedIndex(int size, FastInvertedIndex invertedIndex, BitSet bitSet) {
		ArrayList<AxisX> x = new ArrayList<AxisX>();
		
		for (int i = 0; i < size; ++i) {
			AxisX tmpx = new AxisX(new int[] {i});
			FastInvertedIndexRef list = invertedIndex.getInvertedList(i);
			tmpx.setY(list.toArray(bitSet));
			
			// Keys with no remaining rows are left out, so the result may be shorter than size and
			// cannot be indexed by key.
			if (tmpx.getY().length > 0) {
				x.add(tmpx);
			}
		}
		
		return x.toArray(new AxisX[0]);
	}
}
