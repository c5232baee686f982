package com.ralmelix.livemark.dictionary;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.dictionary.loader.WeightedWordsLoader;
import com.b.util.WordMap;

/**
 * Represents a language dictionary information.
 * @see Dictionary
 */
public class Category {
    private int code;
    private String name;
    private String description;
    private String fullName;
    private Scores[] scores = new Scores[BasicCategory.COUNT];
    private EntryMap dictionary;
    private WordMap<WeightedWordsLoader.MatrixApplier> analysis;

    /**
     * Returns the category code
     * @return The category code
     */
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Returns the category name
     * @return The category name
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the category description
     * @return The category description
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The category full name, used as the file name of its analysis and dictionary resources.
     * @return The category full name.
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    private Scores scoresFor(BasicCategory category, boolean create) {
        Scores result = scores[category.ordinal()];
        if (result == null && create) {
            result = new Scores();
            scores[category.ordinal()] = result;
        }
        return result;
    }

    /**
     * Returns the threshold selected for the given score category
     * @param category The score category
     * @return The threshold at the selected index, or the default threshold if none was set
     */
    public float getWeight(BasicCategory category) {
        Scores result = scoresFor(category, false);
        return result != null ? result.getThreshold() : Scores.getDefaultThreshold();
    }

    public float[] getWeights(BasicCategory category) {
        Scores result = scoresFor(category, false);
        return result != null ? result.getValues() : Scores.getDefaultWeights();
    }

    public float getWeightAt(BasicCategory category, int channel) {
        Scores result = scoresFor(category, false);
        return result != null ? result.getValue(channel) : Scores.getDefaultWeight(channel);
    }

    public void setIndex(BasicCategory category, int index) {
        scoresFor(category, true).setIndex(index);
    }

    /**
     * Sets the weight of a channel for the given score category
     * @param category The score category
     * @param channel The score channel
     * @param weight The channel weight
     */
    public void setWeightAt(BasicCategory category, int channel, float weight) {
        scoresFor(category, true).setValue(weight, channel);
    }

    /**
     * A specific dictionary rated entries list
     * @return The dictionary
     */
    public EntryMap getDictionary() {
        return dictionary;
    }

    public void setDictionary(EntryMap dictionary) {
        this.dictionary = dictionary;
    }

    /** Returns the category analysis map.
     * @return The analysis map.
     */
    public WordMap<WeightedWordsLoader.MatrixApplier> getAnalysis() {
        return analysis;
    }

    public void setAnalysis(WordMap<WeightedWordsLoader.MatrixApplier> analysis) {
        this.analysis = analysis;
    }


    private static class Scores {
        private static final float[] defaultWeights = new float[]{1, 1, 1, 1};
        private static final float[] thresholds = new float[]{0.15f, 0.2f, 0.3f, 0.34f, 0.36f, 0.4f, 0.44f};
        private int index = 4;
        private float[] values = defaultWeights.clone();

        static float getDefaultWeight(int channel) {
            return defaultWeights[channel];
        }

        static float[] getDefaultWeights() {
            return defaultWeights;
        }

        static float getDefaultThreshold() {
            return thresholds[4];
        }

        /**
         * Returns the threshold at the current index.
         * @return The selected threshold.
         */
        public float getThreshold() {
            return thresholds[index];
        }

        /**
         * Sets the index of the threshold to use
         * @param index The threshold index
         */
        public void setIndex(int index) {
            this.index = index;
        }

        public float[] getValues() {
            return values;
        }

        public float getValue(int index) {
            return values[index];
        }

        public void setValue(float value, int channel) {
            values[channel] = value;
        }
    }
}
