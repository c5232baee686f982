package com.ralmelix.livemark.tree.node;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ValidationStages;
import com.ralmelix.livemark.tree.condition.BinaryBranch;

/**
 * Execution fork node.
 * 
 */
class ForkNode extends Node {
	

	/**
	 * Calls the branch selector.
	 */
	private ValidationStages.ValidationStage branchSelector;
	
	/**
	 * Placeholder node for a branch that is not set.
	 * 
	 * @return Placeholder node.
	 */
	private static Node invalidNode() {
		// Fills the unset branch slots below a chosen index. Executing one always throws, so a
		// selector result with no branch fails loudly.
		return new Node() {

			@Override
			public int getType() {
				return Node.TYPE_NONE;
			}
			
			@Override
			public Node execute(ParseStep step, ParseContext context) {
				throw new IllegalArgumentException("Invalid node.");
			}
			
		};
	}
	
	/**
	 * Fork selector index.
	 */
	private int forkIndex;
	
	/**
	 * Creates a fork node.
	 * 
	 * @param index The fork selector index to call.
	 */
	ForkNode(int index) {
		// Only this constructor sets forkIndex. Selector-built forks keep 0, so getStageIndex returns
		// 0 and describe falls back to the selector's toString.
		forkIndex = index;
		branchSelector = ValidationStages.getStage(index);
		assert (branchSelector != null);
	}
	
	/**
	 * Creates a fork node.
	 * 
	 * @param selector The fork selector to call.
	 */
	ForkNode(ValidationStages.ValidationStage selector) {
		assert (selector != null);
		branchSelector = selector;
	}

	@Override
	public int getType() {
		return Node.TYPE_FORK;
	}

	@Override
	public int getStageIndex() {
		return forkIndex;
	}
	
	protected String describe() {
		
		if(forkIndex != 0) {
			return ValidationStages.getName(forkIndex);	
		}
		
		return branchSelector.toString();
	}
	
	@Override
	public String toString() {
		return "Fork: " + describe();
	}
	
	@Override
	protected void attach(Node node) {
		
		// Only binary selectors accept plain chaining, and the chained node goes on PASS.
		// BranchBase selectors are not BinaryBranch, so they must use setBranch.
		if(branchSelector instanceof BinaryBranch) {
			setBranch(BinaryBranch.PASS, node);
		}
		else {
			throw new IllegalArgumentException("Invalid branche type. "
					+ "Use setForkBranche() instead.");
		}
	}
	
	@Override
	public Node setBranch(int choice, Node node) {
		if(!branchSelector.matches(choice)) {
			throw new IllegalArgumentException("Invalid result index (" +
					choice + ") for fork: " + branchSelector);
		}
		
		int nChildren = getChildCount();
		// Slots below the choice are padded with placeholders so that child index equals choice.
		// For example, setting 1 on an empty fork adds a placeholder at 0, then the node at 1.
		while(nChildren < choice) {
			nChildren++;
			appendChild(invalidNode());
		}

		if(nChildren == choice) {
			appendChild(node);
		}
		else {
			replaceChild(choice, node);
		}

		return node;
	}
	
	@Override
	public Node execute(ParseStep step, ParseContext context) {
		int choice = branchSelector.apply(step, context);
		// The selector's result is used directly as the child index.
		return (Node) getChild(choice);
	}
	
}
