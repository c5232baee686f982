/*
 * Reads archive records that map a word to integer adjustments, where each cell is an index byte
 * and a value byte. read wraps the cells in a FilterApplier stored under the word, and callers
 * later call apply to add those values into their own int array. configure must run before read.
 */
package com.ralmelix.livemark.dictionary.loader;

import java.io.DataInputStream;
import java.io.IOException;

import com.ralmelix.archive.RecordReaderRegistry.RecordReader;
import com.b.util.WordMap;

public class FilterWordsLoader implements RecordReader<WordMap<FilterWordsLoader.FilterApplier>> {

    public interface FilterApplier {

        void apply(int[] sourceData);

    }

    /**
     * Adds v[k] into t[i[k]] for each pair. Cells (2,5) and (7,-3) add 5 to t[2] and -3 to t[7],
     * and a repeated index adds twice.
     */
    private static class SparseFilter implements FilterApplier {

        private int[] i;

        private int[] v;

        protected SparseFilter(int[] i, int[] v) {
            this.v = v;
            this.i = i;
        }

        public void apply(int[] t) {
            for (int k = 0; k < i.length; k++) {
                t[i[k]] += v[k];
            }
        }
    }

    private static class SingleFilter implements FilterApplier {

        private int v;

        private int i;

        protected SingleFilter(int i, int v) {
            this.v = v;
            this.i = i;
        }

        public void apply(int[] t) {
            t[i] += v;
        }
    }

    private WordMap<FilterApplier> matrixMap;

    @Override
    public void configure(int nWords, int nRecords) {
        matrixMap = new WordMap<FilterApplier>(nRecords);
    }

    @Override
    public void read(String word, int nCells, DataInputStream in) throws IOException {
        FilterApplier applier;
        // A single cell gets the lighter SingleFilter. Zero cells give a SparseFilter with empty
        // arrays, which changes nothing.
        if (nCells == 1) {
            byte i = in.readByte();
            byte v = in.readByte();
            applier = new SingleFilter(i, v);
        } else {
            int[] i = new int[nCells];
            int[] v = new int[nCells];
            for (int c = 0; c < nCells; c++) {
                i[c] = in.readByte();
                v[c] = in.readByte();
            }
            applier = new SparseFilter(i, v);
        }
        matrixMap.put(word, applier);
    }

    @Override
    public WordMap<FilterApplier> build() {
        return matrixMap;
    }
}
