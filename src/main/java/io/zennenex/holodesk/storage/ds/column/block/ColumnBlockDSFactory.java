/*
 * Maps a block type code to a new, empty block; only the radix-trie and hash-dictionary codes are
 * known, and any other code throws RuntimeException.
 */
package io.zennenex.holodesk.storage.ds.column.block;

public class ColumnBlockDSFactory {

    public static ColumnBlockDS createCBDInstance(int type) {
        switch(type) {
        case RadixTrieColumnBlockDS.Type:
            return new RadixTrieColumnBlockDS();
        case HashDictionaryColumnBlockDS.Type:
            return new HashDictionaryColumnBlockDS();
        default:
            throw new RuntimeException("Can't find column block storage data struct.");
        }
    }

}
