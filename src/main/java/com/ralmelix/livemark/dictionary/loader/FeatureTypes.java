/*
 * Declares the four record types the dictionary archive can hold and registers them with
 * RecordReaderRegistry. Each type pairs a negative byte id with a label, the cell field types and
 * the loader class that reads it.
 */
package com.ralmelix.livemark.dictionary.loader;

import com.ralmelix.archive.ArchiveConstants.ReaderInfo;
import com.ralmelix.archive.RecordReaderRegistry;

public class FeatureTypes  {

    public static final byte WEIGHTED_WORDS_ID = -1;

    public static final byte CATEGORIZED_WORDS_ID = -2;

    public static final byte LANGUAGES_ID = -3;

    public static final byte FILTER_WORDS_ID = -4;

    /**
     * Byte, Byte, Float matches the cell layout that WeightedWordsLoader.read consumes: two index
     * bytes, then a float.
     */
    public static final ReaderInfo WEIGHTED_WORDS = new ReaderInfo(
            WEIGHTED_WORDS_ID, "Weighted words", new Class<?>[] { Byte.class,
            Byte.class, Float.class }, WeightedWordsLoader.class);

    public static final ReaderInfo CATEGORIZED_WORDS = new ReaderInfo(
            CATEGORIZED_WORDS_ID, "Categorized words", new Class<?>[] { Byte.class },
            CategorizedWordsLoader.class);

    public static final ReaderInfo LANGUAGES = new ReaderInfo(
            LANGUAGES_ID, "Languages", new Class<?>[] { Byte.class, Float.class },
            LanguagesLoader.class);

    public static final ReaderInfo FILTER_WORDS = new ReaderInfo(
            FILTER_WORDS_ID, "Filter Words", new Class<?>[] { Byte.class,
            Byte.class }, FilterWordsLoader.class);

    private static boolean init = false;

    private FeatureTypes() {
    }

    /**
     * The method is synchronized and guarded by init, so concurrent or repeated calls register the
     * four types once. Each registration pairs an id with the ReaderInfo that carries the same id.
     */
    public static synchronized void registerTypes() {
        if(!init){
            init = true;
            RecordReaderRegistry.register(FeatureTypes.LANGUAGES_ID, FeatureTypes.LANGUAGES);
            RecordReaderRegistry.register(FeatureTypes.FILTER_WORDS_ID, FeatureTypes.FILTER_WORDS);
            RecordReaderRegistry.register(FeatureTypes.WEIGHTED_WORDS_ID, FeatureTypes.WEIGHTED_WORDS);
            RecordReaderRegistry.register(FeatureTypes.CATEGORIZED_WORDS_ID, FeatureTypes.CATEGORIZED_WORDS);
        }
    }

}
