package io.zennenex.holodesk.utils;

import java.util.BitSet;

import org.apache.hadoop.util.hash.Hash;
import org.apache.hadoop.util.hash.MurmurHash;

/**
 * Bloom filter over byte arrays. The bit set size m and the number of hashes k follow from the
 * false-positive probability p and the expected number of values n: m = ceil(-n ln p / (ln 2)^2)
 * and k = round(m / n * ln 2), at least 1. Hash i of a value is h1 + i * h2, from two Murmur
 * hashes of its bytes.
 */
public class BloomFilter {
    private final int bitSetSize;
    private final int numHashes;
    private BitSet bitSet;

    private static final Hash hash = MurmurHash.getInstance();

    public BloomFilter(double falsePositiveProbability, int expectedSize) {
        bitSetSize = (int) Math.ceil(-expectedSize * Math.log(falsePositiveProbability)
                / (Math.log(2) * Math.log(2)));
        numHashes = Math.max(1, (int) Math.round((double) bitSetSize / expectedSize * Math.log(2)));
        bitSet = new BitSet(bitSetSize);
    }

    /**
     * Takes bs as the filter's bits, as load does with the spilled set; null starts an empty set.
     */
    public void initBitSet(BitSet bs) {
        if (bs == null) {
            bitSet = new BitSet(bitSetSize);
        } else {
            bitSet = bs;
        }
    }

    public BitSet bitSet() {
        return bitSet;
    }

    public void add(byte[] value) {
        int h1 = hash.hash(value, value.length, 0);
        int h2 = hash.hash(value, value.length, h1);
        for (int i = 0; i < numHashes; i++) {
            int combined = h1 + i * h2;
            if (combined < 0) {
                combined = ~combined;
            }
            bitSet.set(combined % bitSetSize);
        }
    }
}
