package com.ralmelix.livemark.tree.condition;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.rating.CategoryScores;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.garvivel.engine.Engine;

import org.slf4j.Logger;

/**
 * Result condition.
 * 
 */
public class AbortIfResult extends BinaryBranch {
	
	/**
	 * Default logger.
	 */
	protected static final Logger logger = Engine.LOG;
	
	/**
	 * Category provider.
	 */
	private ResultProvider provider;
	
	/**
	 * Creates a test branch to check the categories
	 * to apply to the site.
	 * 
	 * @param provider Category provider.
	 */
	public AbortIfResult(ResultProvider provider) {
		// This is checked only when assertions are enabled; otherwise a null provider fails on the
		// first apply.
		assert (provider != null);
		this.provider = provider;
	}

	@Override
	public int apply(ParseStep step, ParseContext context) {
		
		// A non-null result becomes the final categories and returns FAIL, which addResultCheck
		// routes to an end node. context.state must be non-null here. A null result passes and
		// leaves the state untouched.
		CategoryScores result = provider.provide(step, context);
		if(result != null) {
			context.state.categories = result;
			logger.info("Abort with result");
			return FAIL;
		}
		
		return PASS;
	}
	
	@Override
	public String toString() {
		return "Abort if result";
	}
	
	/**
	 * Interface for a categorization result, i.e. provider of categories.
	 * 
	 */
	public interface ResultProvider {
		
		/**
		 * Returns the categories to assign to the current site.
		 * 
		 * @param stage The current stage.
		 * @param context The parse context.
		 * @return The categories to assign to the current site.
		 * Returns <code>null</code> if the parsing results
		 * does not enables assigning categories to the current site.
		 */
		public CategoryScores provide(ParseStep stage, ParseContext context);
		
	}

}
