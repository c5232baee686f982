/*
 * Runs one pipeline stage, looked up by index at construction, then hands control to the single
 * child attached after it.
 */
package com.ralmelix.livemark.tree.node;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ParserStages;

/**
 * Stage execution node.
 * 
 */
class StepNode extends Node {
	
	/**
	 * Stage to execute.
	 */
	private ParserStages.PipelineStage stage;
	
	/**
	 * The stage index.
	 */
	private int stepIndex;
	
	/**
	 * Builds a stage node.
	 * 
	 * @param index Stage index.
	 */
	StepNode(int index) {
		stepIndex = index;
		stage = ParserStages.getStage(index);
		assert (stage != null);
	}
	
	@Override
	public int getType() {
		return TYPE_STEP;
	}

	@Override
	public int getStageIndex() {
		return stepIndex;
	}
	
	@Override
	public Node execute(ParseStep step, ParseContext context) {
		stage.run(step, context);
		// Stage side effects on the context happen before the successor is returned.
		return super.execute(step, context);
	}

	protected String describe() {
		
		// Index 0 falls back to the stage's toString, as ForkNode.describe does for fork index 0.
		if(stepIndex != 0) {
			return ParserStages.getName(stepIndex);
		}
		
		return stage.toString();
	}

	@Override
	public String toString() {
		return "Step: " + describe();
	}
	
}
