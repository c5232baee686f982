/*
 * Picks a page's main and runner-up language from its words. Each word found in the dictionary's
 * language map adds its per-language weights into result.languageResult.weights. A single pass
 * then finds the two heaviest entries and records their indices and their shares of the total
 * weight.
 */
package com.ralmelix.livemark.detect.page;

import com.ralmelix.livemark.dictionary.Dictionary;
import com.ralmelix.livemark.dictionary.loader.LanguagesLoader;
import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.rating.LanguageResult;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ParserStages;
import com.b.util.WordBag;
import com.b.util.WordMap;

import java.util.Iterator;
import java.util.Map;

public class LanguageScorer implements ParserStages.PipelineStage {

    @Override
    public void run(ParseStep step, ParseContext context) {
        scoreLanguages(context.getDictionary(), context.state);
    }

    public static void scoreLanguages(Dictionary dictionary, ParseResult result) {
        // An existing languageResult is kept, so its weights are added to rather than restarted.
        if (result.languageResult == null) {
            result.languageResult = new LanguageResult(dictionary.getCategoryCount());
        }
        WordBag words = result.wordCounter;
        WordMap<LanguagesLoader.FloatApplier> languageMap = dictionary.getLanguages();
        assert languageMap != null : "Could not retrieve language dictionary from library";
        float[] weights = result.languageResult.weights;
        for (Iterator<Map.Entry<String, WordBag.Count>> iterator = words.entryIterator(); iterator.hasNext();) {
            Map.Entry<String, WordBag.Count> entry = iterator.next();
            LanguagesLoader.FloatApplier applier = languageMap.get(entry.getKey());
            if (applier != null) {
                // Repeats are capped at 3, so a word seen 10 times weighs the same as one seen 3
                // times.
                applier.apply(weights, Math.min(3, entry.getValue().value));
            }
        }


        int first = -1; float firstWeight = 0.f;
        int second = -1; float secondWeight = 0.f;
        float sum = 0.f;
        // The comparisons are strict, so zero weights are never picked and on a tie the earlier
        // index stays first. Weights {2, 5, 4.5} end with first 1, second 2 and sum 11.5.
        for (int i = 0; i < weights.length; ++i) {
            if (weights[i] > firstWeight) {
                secondWeight = firstWeight;
                second = first;
                firstWeight = weights[i];
                first = i;
            }
            else if (weights[i] > secondWeight) {
                secondWeight = weights[i];
                second = i;
            }
            sum += weights[i];
        }
        result.languageResult.firstLanguage = first;
        // When no weight is positive, first stays -1 and confidence1 keeps its earlier value.
        if (first >= 0 && sum > 0) {
            result.languageResult.confidence1 = weights[first ] / sum;
        }
        result.languageResult.secondLanguage = -1;
        result.languageResult.confidence2 = 0.f;
        // The runner-up is kept only when its weight is above 80% of the winner's. In the example,
        // 4.5 / 5 = 0.9 passes, giving confidence2 4.5 / 11.5 ≈ 0.39 next to confidence1 5 / 11.5
        // ≈ 0.43.
        if (second >= 0 && sum > 0 && weights[second] != 0 && weights[second] / weights[first] > 0.8) {
            result.languageResult.secondLanguage = second;
            result.languageResult.confidence2 = weights[second] / sum;
        }
    }
}
