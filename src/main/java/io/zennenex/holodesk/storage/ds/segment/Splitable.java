/*
 * Declares splitting into an array of segments given a count.
 */
package io.zennenex.holodesk.storage.ds.segment;

public interface Splitable {
	Segment[] split(int n);
}
