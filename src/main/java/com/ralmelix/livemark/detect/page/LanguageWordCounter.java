/*
 * Looks up each page word in the category dictionary of the page's first language and merges the
 * matching entries into result.preconditions.
 */
package com.ralmelix.livemark.detect.page;

import com.ralmelix.livemark.category.BasicCategorySet;
import com.ralmelix.livemark.dictionary.Dictionary;
import com.ralmelix.livemark.dictionary.EntryMap;
import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.rating.LanguageResult;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ParserStages;
import com.b.util.WordBag;

public class LanguageWordCounter implements ParserStages.PipelineStage {

    @Override
    public void run(ParseStep step, ParseContext context) {
        countWords(context.getDictionary(), context.state);
    }

    public static void countWords(Dictionary dictionary, ParseResult result) {
        WordBag words = result.wordCounter;
        LanguageResult language = result.languageResult;
        assert language != null : "Invalid language result";
        int categoryIndex = language.firstLanguage;
        // Only -1 is mapped to category 0; any other index goes to getCategoryDictionary
        // unchanged.
        if (categoryIndex == -1) {
            categoryIndex = 0; // No language detected: use category #0
        }
        EntryMap entries = dictionary.getCategoryDictionary(categoryIndex);
        if (entries != null) {
            // preconditions is created only when a dictionary exists and the set is missing. An
            // existing set is merged into, and with no dictionary it is left as it was, possibly
            // null.
            if (result.preconditions == null) {
                result.preconditions = new BasicCategorySet();
            }
            for (String word : words) {
                entries.mergeEntry(word, result.preconditions);
            }
        }
    }
}
