package com.ralmelix.livemark.tree.condition;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.parse.stage.ParseStep;

/**
 * Fails (1) when the context does not accept the result's preconditions,
 * else passes (0).
 * 
 */
public class ResultCheck extends BranchBase {

	@Override
	public int apply(ParseStep stage, ParseContext context) {
		
		ParseResult state = context.state;
		// A missing state or missing preconditions pass. Only preconditions the context rejects
		// fail.
		if(state != null && state.preconditions != null
				&& !context.accept(state.preconditions)) {
			return 1;
		}
		else {
			return 0;
		}
	}
	
}
