package com.ralmelix.livemark.tree.node;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.ParseError;
import com.ralmelix.livemark.parse.stage.ParseStep;

/**
 * Parse error node.
 * 
 */
class ErrorNode extends Node {
	
	/**
	 * Returned parse error to the parsing context.
	 */
	private ParseError error;
	
	/**
	 * Builds an error node.
	 * 
	 * @param error The parse error.
	 */
	ErrorNode(ParseError error) {
		assert (error != null);
		this.error = error;
	}
	
	@Override
	public int getType() {
		return Node.TYPE_ERROR;
	}

	@Override
	public Node execute(ParseStep step, ParseContext context) {
		// The error is stored on the context and null is returned, so the walk always stops here.
		context.setError(error);
		return null;
	}
	
	@Override
	public String toString() {
		return "Error: " + error.getMessage();
	}
	
}
