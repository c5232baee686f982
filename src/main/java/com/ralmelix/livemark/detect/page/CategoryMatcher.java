/*
 * Turns a page's words into a set of filter categories. Each word found in the dictionary's word
 * filter lets its FilterApplier add into one counter per BasicCategory. resultFromCounts then
 * keeps the categories whose counter reaches the step's getMaxDepth option, and run stores the
 * outcome, which may be null, in context.state.scores.
 */
package com.ralmelix.livemark.detect.page;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.dictionary.Dictionary;
import com.ralmelix.livemark.dictionary.loader.FilterWordsLoader;
import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.rating.CategoryScores;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ParserStages;
import com.b.util.WordBag;
import com.b.util.WordMap;

public class CategoryMatcher implements ParserStages.PipelineStage {

    protected CategoryScores createEmptyResult(ParseContext context) {
        return null;
    }

    /**
     * Returns null rather than an empty result when no category reaches minCount, because the
     * CategoryScores is created only on the first hit. Counts are indexed by ordinal: with
     * minCount 2 and counts {3, 1, ...}, only the category with ordinal 0 is added.
     */
    protected static CategoryScores resultFromCounts(int[] counts, int minCount) {
        CategoryScores scores = null;
        for (BasicCategory category : BasicCategory.values()) {
            if (counts[category.ordinal()] >= minCount) {
                if (scores == null) {
                    scores = new CategoryScores(false);
                }
                scores.getCategories().add(category);
            }
        }
        return scores;
    }

    protected WordMap<FilterWordsLoader.FilterApplier> getDictionary(Dictionary dictionary) {
        return dictionary.getWordFilter();
    }

    @Override
    public void run(ParseStep step, ParseContext context) {
        context.state.scores = matchWords(step, context, context.state.wordCounter);
    }

    public CategoryScores matchWords(ParseStep step, ParseContext context, WordBag words) {
        WordMap<FilterWordsLoader.FilterApplier> filterMap = getDictionary(context.getDictionary());
        // A missing filter dictionary or word bag yields null, the same result as a page with no
        // hits.
        if (filterMap == null || words == null) return null;
        int[] counts = new int[BasicCategory.COUNT];
        for (String word : words) {
            FilterWordsLoader.FilterApplier applier = filterMap.get(word);
            if (applier != null) {
                applier.apply(counts);
            }
        }
        return resultFromCounts(counts, step.getOptions().getMaxDepth());
    }
}
