/*
 * Builds an EntryMap from archive records in which each word carries n one-byte category ordinals,
 * adding one entry per ordinal. configure must run first, since it creates the map that read fills
 * and build returns.
 */
package com.ralmelix.livemark.dictionary.loader;

import java.io.DataInputStream;
import java.io.IOException;

import com.ralmelix.archive.RecordReaderRegistry.RecordReader;
import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.dictionary.EntryMap;

public class CategorizedWordsLoader implements RecordReader<EntryMap> {

    private EntryMap data;

    @Override
    public void configure(int nWords, int nRecords) {
        data = new EntryMap(nRecords);
    }

    @Override
    public void read(String word, int n, DataInputStream in) throws IOException {
        for (int i = 0; i < n; i++) {
            // readByte is signed, so stored ordinals range from -128 to 127.
            int cat = in.readByte();
            data.addEntry(word, BasicCategory.fromOrdinal(cat));
        }
    }

    @Override
    public EntryMap build() {
        return data;
    }
}
