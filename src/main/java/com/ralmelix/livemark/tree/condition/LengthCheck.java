package com.ralmelix.livemark.tree.condition;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.parse.stage.ParseStep;

/**
 * Clears the document text, then passes (0) when the word counter holds
 * at least the step's minimum number of words, else fails (1).
 * 
 */
public class LengthCheck extends BranchBase {

	@Override
	public int apply(ParseStep stage, ParseContext context) {
		ParseResult state = context.state;
		if(state != null) {
			if(state.document != null) {
				// The text is cleared whether the check passes or fails, so later stages keep only
				// the word counter.
				state.document.clearText();
			}
			
			int wordMin = stage.getOptions().getMinimumWords();
			// A missing state or a missing counter always fails.
			if(state.wordCounter != null && state.wordCounter.size() >= wordMin) {
				return 0;
			}
		}
		
		return 1;
	}

}
