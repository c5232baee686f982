package com.ralmelix.livemark.tree.condition;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.ParseError;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.garvivel.engine.Engine;

import org.slf4j.Logger;

/**
 * Error condition class.
 * 
 */
public class AbortIfError extends BinaryBranch {
	
	/**
	 * Default logger.
	 */
	protected static final Logger logger = Engine.LOG;
	
	/**
	 * Wrapper around the error providing method.
	 */
	private ErrorProvider provider;
	
	/**
	 * Builds a test condition to check the stage results
	 * for valid output.
	 * 
	 * @param provider Error provider.
	 */
	public AbortIfError(ErrorProvider provider) {
		// The provider is not checked, so a null provider fails only when apply runs.
		this.provider = provider;
	}
	
	@Override
	public int apply(ParseStep step, ParseContext context) {
		
		// A non-null error is stored on the context and returns FAIL, which addErrorCheck sends to
		// an end node. Null passes with no change.
		ParseError result = provider.provide(step, context);
		if(result != null) {
			context.setError(result);
			logger.info("Abort with error: " + result.getMessage());
			return FAIL;
		}

		return PASS;
	}
	
	@Override
	public String toString() {
		return "Abort if error";
	}
	
	/**
	 * Interface for a result check condition.
	 * 
	 */
	public interface ErrorProvider {

		/**
		 * Returns the error produced (if any) by the validation stage.
		 * 
		 * @param stage The current stage.
		 * @param context The parse context.
		 * @return The error for this stage or <code>null</code> otherwise.
		 */
		public ParseError provide(ParseStep stage, ParseContext context);

	}
	
}
