/*
 * Lets StatisticsContext cast a column block to reach its FastInvertedIndex when building group
 * axes.
 */
package io.zennenex.holodesk.storage.ds.statistics;

import io.zennenex.holodesk.utils.FastInvertedIndex;

public interface WithInvertedIndex {
	public FastInvertedIndex getInvertedIndex();
}
