/*
 * Picks a fork branch from the language result in the shared parse state.
 */
package com.ralmelix.livemark.tree.condition;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.parse.stage.ParseStep;

/**
 * Passes (0) when a first language was detected, else fails (1).
 * 
 */
public class LanguageDetected extends BranchBase {

	@Override
	public int apply(ParseStep stage, ParseContext context) {
		ParseResult state = context.state;
		// A missing state or result fails instead of throwing; -1 is the value LanguageResult sets
		// before detection.
		if(state == null || state.languageResult == null
				|| state.languageResult.firstLanguage == -1) {
			return 1;
		}
		
		return 0;
	}

}
