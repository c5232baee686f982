/*
 * Reads archive records that map a word to float contributions. Each cell is a signed index byte
 * followed by a four-byte int whose bits are the float value. read wraps the cells in a
 * FloatApplier stored under the word, and a caller later adds the values, multiplied by a scale,
 * into its own float array. configure must run before read.
 */
package com.ralmelix.livemark.dictionary.loader;

import java.io.DataInputStream;
import java.io.IOException;

import com.ralmelix.archive.RecordReaderRegistry.RecordReader;
import com.b.util.WordMap;

public class LanguagesLoader implements RecordReader<WordMap<LanguagesLoader.FloatApplier>> {

    public interface FloatApplier {

        void apply(float[] sourceData, int scale);

    }

    /**
     * Adds v[k] * sc into t[i[k]] for each cell. Cell (3, 0.5) with scale 2 adds 1.0 to t[3].
     */
    private static class SparseFloatApplier implements FloatApplier {

        private int[] i;

        private float[] v;

        private SparseFloatApplier(int[] i, float[] v) {
            this.i = i;
            this.v = v;
        }

        @Override
        public void apply(float[] t, int sc) {
            for (int k = 0; k < i.length; k++) {
                t[i[k]] += v[k] * sc;
            }
        }
    }

    private static class SingleFloatApplier implements FloatApplier {

        private int i;

        private float v;

        private SingleFloatApplier(int i, float v) {
            this.i = i;
            this.v = v;
        }

        @Override
        public void apply(float[] t, int sc) {
            t[i] += v * sc;
        }
    }

    private WordMap<FloatApplier> matrixMap;

    @Override
    public void configure(int nWords, int nRecords) {
        matrixMap = new WordMap<FloatApplier>(nRecords);
    }

    @Override
    public void read(String word, int nCells, DataInputStream in) throws IOException {
        FloatApplier applier;
        // One cell gets a SingleFloatApplier; any other count, zero included, gets a
        // SparseFloatApplier.
        if (nCells == 1) {
            byte i = in.readByte();
            float v = Float.intBitsToFloat(in.readInt());
            applier = new SingleFloatApplier(i, v);
        } else {
            int[] i = new int[nCells];
            float[] v = new float[nCells];
            for (int c = 0; c < nCells; c++) {
                i[c] = in.readByte();
                v[c] = Float.intBitsToFloat(in.readInt());
            }
            applier = new SparseFloatApplier(i, v);
        }
        matrixMap.put(word, applier);
    }

    @Override
    public WordMap<FloatApplier> build() {
        return matrixMap;
    }
}
