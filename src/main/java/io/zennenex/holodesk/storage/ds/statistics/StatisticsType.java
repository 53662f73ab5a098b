package io.zennenex.holodesk.storage.ds.statistics;

public enum StatisticsType {
	/* No Group By */
	NoX, 
	
	/* Use one inverted index for a group by clause */
	InvertedListOnly, 
	
	/* Use cube for a group by clause */
	Cube, 
	
	/**
	 * No check in StatisticsContext selects Sample, and getAxisX rejects it with "Internal error."
	 */
	Sample,
}
