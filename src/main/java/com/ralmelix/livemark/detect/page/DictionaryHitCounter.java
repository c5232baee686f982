/*
 * Adds weighted category hits for a page's counted words into result.rawStats, using the category
 * analysis maps of the page's first and second detected language. run reads the per-word cap from
 * the step's getLimit option. result.languageResult must be set before this runs, because its
 * language indices pick the maps.
 */
package com.ralmelix.livemark.detect.page;

import com.ralmelix.livemark.dictionary.Dictionary;
import com.ralmelix.livemark.dictionary.loader.WeightedWordsLoader;
import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.rating.LanguageResult;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.rating.WordStats;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ParserStages;
import com.b.util.WordBag;
import com.b.util.WordMap;

import java.util.Iterator;
import java.util.Map;

public class DictionaryHitCounter implements ParserStages.PipelineStage {

    @Override
    public void run(ParseStep step, ParseContext context) {
        int limit = step.getOptions().getLimit();
        applyHits(context.getDictionary(), context.state, limit);
    }

    /**
     * Iterates over found words in <code>dictionary</code> and stores word category hits in <code>result.rawStats</code>.
     *
     * @param dictionary   dictionary with word weights
     * @param result       parse result holding the found words
     * @param limit        word count limit
     */
    public static void applyHits(Dictionary dictionary, ParseResult result, int limit) {
        assert limit > 0;
        LanguageResult language = result.languageResult;
        // rawStats is created only when absent, so an existing instance is added to rather than
        // reset.
        if (result.rawStats == null) {
            result.rawStats = new WordStats();
        }
        // If language is null and assertions are off, the read of firstLanguage below throws a
        // NullPointerException.
        assert language != null;
        WordMap<WeightedWordsLoader.MatrixApplier> firstMap = null;
        if (language.firstLanguage >= 0) {
            firstMap = dictionary.getCategoryAnalysis(language.firstLanguage);
        }
        else { // No language detected: use category #0
            firstMap = dictionary.getCategoryAnalysis(0);
        }
        // secondLanguage is passed as it is; a map is used only when the dictionary returns one
        // for that index.
        WordMap<WeightedWordsLoader.MatrixApplier> secondMap = dictionary.getCategoryAnalysis(language.secondLanguage);
        if (firstMap != null || secondMap != null) {
            for (Iterator<Map.Entry<String, WordBag.Count>> iterator = result.wordCounter.entryIterator(); iterator.hasNext();) {
                Map.Entry<String, WordBag.Count> entry = iterator.next();
                // Each word's occurrences are capped at limit: a word seen 7 times with limit 3
                // adds 3 to words and is applied with weight 3.
                int count = Math.min(limit, entry.getValue().value);
                WeightedWordsLoader.MatrixApplier applier;
                if (firstMap != null) {
                    applier = firstMap.get(entry.getKey());
                    if (applier != null) {
                        ++result.rawStats.uniqueWords;
                        result.rawStats.words += count;
                        applier.apply(result.rawStats.categoryValues, count);
                    }
                }
                // A word found in both maps is counted twice, once per language, in uniqueWords,
                // in words and in categoryValues.
                if (secondMap != null) {
                    applier = secondMap.get(entry.getKey());
                    if (applier != null) {
                        ++result.rawStats.uniqueWords;
                        result.rawStats.words += count;
                        applier.apply(result.rawStats.categoryValues, count);
                    }
                }
            }
        }
    }
}
