/*
 * Reads archive records that map a word to weights in a two-dimensional float table. Each six-byte
 * cell holds a row byte, a column byte and an int whose bits are the float weight. read turns a
 * record into a MatrixApplier stored under the word, and a caller later adds each weight,
 * multiplied by a scale, into its own float[][]. configure must run before read.
 */
package com.ralmelix.livemark.dictionary.loader;

import java.io.DataInputStream;
import java.io.IOException;

import com.ralmelix.archive.RecordReaderRegistry.RecordReader;
import com.b.util.WordMap;

public class WeightedWordsLoader implements
        RecordReader<WordMap<WeightedWordsLoader.MatrixApplier>> {

    public interface MatrixApplier {

        void apply(float[][] sourceData, int scale);

    }

    /**
     * Adds v[k] * sc into t[i[k]][j[k]] for each cell. Cells (0,1,0.25) and (2,0,-1.0) with scale
     * 4 add 1.0 to t[0][1] and -4.0 to t[2][0].
     */
    private static class SparseMatrixApplier implements MatrixApplier {

        private int[] i;

        private int[] j;

        private float[] v;

        private SparseMatrixApplier(int[] i, int[] j, float[] v) {
            this.i = i;
            this.j = j;
            this.v = v;
        }

        @Override
        public void apply(float[][] t, int sc) {
            for (int k = 0; k < i.length; k++) {
                t[i[k]][j[k]] += v[k] * sc;
            }
        }
    }

    private static class SingleMatrixApplier implements MatrixApplier {

        private int i;

        private int j;

        private float v;

        private SingleMatrixApplier(int i, int j, float v) {
            this.i = i;
            this.j = j;
            this.v = v;
        }

        @Override
        public void apply(float[][] t, int sc) {
            t[i][j] += v * sc;
        }
    }

    private WordMap<MatrixApplier> matrixMap;

    @Override
    public void configure(int nWords, int nRecords) {
        matrixMap = new WordMap<MatrixApplier>(nRecords);
    }

    @Override
    public void read(String word, int nCells, DataInputStream in) throws IOException {
        MatrixApplier applier = null;
        if (nCells == 1) {
            // readByte is signed, so a stored index of 200 comes back as -56.
            byte i = in.readByte();
            byte j = in.readByte();
            int iv = in.readInt();
            float v = Float.intBitsToFloat(iv);
            applier = new SingleMatrixApplier(i, j, v);
        } else {
            // Zero cells also land here, giving an applier that changes nothing.
            int[] i = new int[nCells];
            int[] j = new int[nCells];
            float[] v = new float[nCells];
            for (int c = 0; c < nCells; c++) {
                i[c] = in.readByte();
                j[c] = in.readByte();
                int iv = in.readInt();
                v[c] = Float.intBitsToFloat(iv);
            }
            applier = new SparseMatrixApplier(i, j, v);
        }
        matrixMap.put(word, applier);
    }

    @Override
    public WordMap<MatrixApplier> build() {
        return matrixMap;
    }
}
