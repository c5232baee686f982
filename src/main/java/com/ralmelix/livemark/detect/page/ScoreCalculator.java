/*
 * Turns raw per-category word statistics and optional tag scores into result.categories. For each
 * BasicCategory it derives a confidence and a match flag, then blends that confidence with a
 * length bonus, the tag score and the language confidence. The step's mode chooses between a ratio
 * of positive to negative weight and a single-winner ranking. result.languageResult and
 * result.rawStats must already be filled.
 */
package com.ralmelix.livemark.detect.page;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.dictionary.Category;
import com.ralmelix.livemark.dictionary.Dictionary;
import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.ParseOptions;
import com.ralmelix.livemark.rating.CategoryScores;
import com.ralmelix.livemark.rating.LanguageResult;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.rating.WordStats;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ParserStages;
import com.ralmelix.livemark.category.BasicCategorySet;

public class ScoreCalculator implements ParserStages.PipelineStage {

    /**
     * Tag scores at or above this value count. A missing tag set is treated as -1, which never
     * passes.
     */
    private static final float THRESHOLD = 0.25f;
    private static final float MIN_WEIGHT = 0.25f;
    /**
     * Public and mutable; in Links mode it is written into the first two weight slots before
     * ranking.
     */
    public static float LINKS_WEIGHT = 0.5f;

    private final static double LOG_50  = Math.log(50);
    private final static double LOG_3   = Math.log(3);
    /**
     * The divisor is log(50)/log(3) - 1, about 2.56, so lengthBonus reaches exactly 1 at 50 words.
     */
    private final static double LENGTH_DIVISOR = LOG_50 / LOG_3 - 1;

    @Override
    public void run(ParseStep step, ParseContext context) {
        ParseOptions.ParseMode mode = step.getOptions().getMode();
        computeScores(context.getDictionary(), context.state, mode);
    }

    public static void computeScores(Dictionary dictionary, ParseResult result, ParseOptions.ParseMode mode) {
        LanguageResult language = result.languageResult;
        Category category = dictionary.getCategory(language.firstLanguage);
        // With no category for the first language, result.categories is left untouched.
        if (category == null)
            return;
        result.categories = new CategoryScores(true);
        BasicCategorySet matched = result.categories.getCategories();
        ScoreResult scoreResult = new ScoreResult();
        for (BasicCategory basic : BasicCategory.values()) {
            boolean isMatch = false;
            float score = 0.f;
            float[] stats = result.rawStats.categoryValues[basic.ordinal()];
            // A category with all-zero statistics can match only through a tag score at or above
            // THRESHOLD, and that tag score becomes its score.
            if (stats[0] == 0 && stats[1] == 0 && stats[2] == 0 && stats[3] == 0) {
                if (result.tags != null) {
                    boolean tagged = result.tags.getScore(basic) >= THRESHOLD;
                    if (tagged) {
                        isMatch = true;
                        score = result.tags.getScore(basic);
                    }
                }
            } else {
                float[] weights = category.getWeights(basic);
                if (weights != null) {
                    switch (mode) {
                        case Sensibility:
                            scoreSensibility(stats, weights, category.getWeight(basic), scoreResult);
                            break;
                        case Links:
                            weights[0] = LINKS_WEIGHT;
                            weights[1] = LINKS_WEIGHT;
                            rankSingleWinner(stats, weights, scoreResult);
                            break;
                        default:
                            rankSingleWinner(stats, weights, scoreResult);
                            break;
                    }
                }
                float confidence = scoreResult.confidence;
                boolean primary = scoreResult.isPrimary;
                float tagScore = result.tags != null ? result.tags.getScore(basic) : -1;
                // A qualifying tag overrides a non-primary ranking with its own score. Otherwise
                // confidence is averaged with the length bonus, with the tag score if any, and
                // with language.confidence1 when that is over 0.25. For example, with no tags,
                // confidence 0.8, 50 or more words and confidence1 0.5 give (0.8 + 1 + 0.5) / 3 ≈
                // 0.77.
                if (tagScore >= THRESHOLD) {
                    if (!primary) {
                        primary = true;
                        confidence = tagScore;
                    } else {
                        if (language.confidence1 > 0.25f)
                            confidence = (confidence + lengthBonus(result.rawStats) + tagScore + language.confidence1) / 4;
                        else
                            confidence = (confidence + lengthBonus(result.rawStats) + tagScore) / 3;
                    }
                } else {
                    if (language.confidence1 > 0.25f)
                        confidence = (confidence + lengthBonus(result.rawStats) + language.confidence1) / 3;
                    else
                        confidence = (confidence + lengthBonus(result.rawStats)) / 2;
                }
                score = confidence;
                isMatch = primary;
            }
            if (isMatch) {
                matched.add(basic);
            }
            // Every category gets a score, including non-matches; one with no statistics and no
            // qualifying tag gets 0.
            result.categories.setScore(basic, score);
        }
    }

    private static class ScoreResult {
        boolean isPrimary;
        float confidence;
    }

    private static void rankSingleWinner(float[] stats, float[] weights, ScoreResult scoreResult) {
        float sum = 0.f;
        float weightedMax = 0.f;
        int weightedMaxIndex = 0;
        for (int i = 0; i < weights.length; ++i) {
            float weighted = stats[i] * weights[i];
            if (weighted > weightedMax) {
                weightedMaxIndex = i;
                weightedMax = weighted;
            }
            sum += weighted;
        }
        // The confidence is the winning slot's share of the weighted total, and the page is
        // primary only when slot 0 or slot 1 wins. Stats {4, 0, 1, 0} with unit weights give 4 / 5
        // = 0.8, primary, while an all-zero weighted sum gives 0/0 = NaN.
        scoreResult.confidence = weightedMax / sum;
        scoreResult.isPrimary = weightedMaxIndex < 2;
    }

    private static void scoreSensibility(float[] stats, float[] weights, float sensibility, ScoreResult scoreResult) {
        float positives = stats[0] * weights[0] +
                stats[1] * weights[1];
        float negatives = stats[2] * weights[2] +
                stats[3] * weights[3];
        // Slots 0 and 1 count for the category and slots 2 and 3 count against it. Positives 3 and
        // negatives 1 give 0.75, which is primary when above the category's weight.
        scoreResult.confidence = positives / (positives + negatives);
        scoreResult.isPrimary = scoreResult.confidence > sensibility;
    }

    private static float lengthBonus(WordStats stats) {
        // Word counts are capped at 50. For example, 9 words give log(9)/log(3) = 2, so the bonus
        // is (2 - 1) / 2.56 ≈ 0.39. Three or fewer words give 0, and so does 0 words, where the
        // log is negative infinity.
        double docLen = stats.words >= 50 ? LOG_50 : Math.log(stats.words);
        double bonus = docLen / LOG_3;
        return (float) ((bonus > 1 ? (bonus - 1) : 0) / LENGTH_DIVISOR);
    }
}
