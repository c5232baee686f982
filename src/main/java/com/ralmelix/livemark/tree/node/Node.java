package com.ralmelix.livemark.tree.node;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.ParseError;
import com.ralmelix.livemark.rating.CategoryScores;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.tree.condition.AbortIfError;
import com.ralmelix.livemark.tree.condition.AbortIfResult;
import com.ralmelix.livemark.tree.condition.BinaryBranch;

/**
 * Base class for all the condition nodes for parsing the result
 * of each stage.
 * 
 */
public abstract class Node extends com.b.util.Node {
	
	/**
	 * Undefined or invalid node.
	 */
	public static final int TYPE_NONE = 0;

	/**
	 * Run node.
	 */
	public static final int TYPE_SUCCESS = 1;
	
	/**
	 * Parsing step node.
	 */
	public static final int TYPE_STEP = 2;
	
	/**
	 * Execution fork node.
	 */
	public static final int TYPE_FORK = 3;
	
	/**
	 * Execution flow end node.
	 */
	public static final int TYPE_END = 4;
	
	/**
	 * Error node.
	 */
	public static final int TYPE_ERROR = 5;
	
	/**
	 * Stop node.
	 */
	public static final int TYPE_STOP = 6;
	
	/**
	 * Builds and returns the last node of a branch..
	 * 
	 * @return The terminal node.
	 */
	protected static Node endNode() {
		// Returning null from execute ends the walk along this branch.
		return new Node() {

			@Override
			public int getType() {
				return Node.TYPE_END;
			}
			
			@Override
			public Node execute(ParseStep step, ParseContext context) {
				return null;
			}
			
			@Override
			public String toString() {
				return "End of categorization";
			}
			
		};
	}
	
	/**
	 * Node type.
	 * 
	 * @return The type of this node.
	 */
	public abstract int getType();
	
	/**
	 * Returns the index of the stage or fork run by this node.
	 * 
	 * @return The index, or 0 if none.
	 */
	public int getStageIndex() {
		return 0;
	}
	
	/**
	 * Creates and returns a stop node that
	 * discards the parsing result.
	 * 
	 * @return The stop node.
	 */
	public static Node stopNode() {
		return new Node() {

			@Override
			public int getType() {
				return Node.TYPE_STOP;
			}
			
			@Override
			public Node execute(ParseStep step, ParseContext context) {
				// Results are replaced by an empty container without scores, so hasCategories()
				// still reports true. Without a state nothing is stored, but the branch still
				// ends.
				if(context.state != null) {
					context.state.categories = new CategoryScores(false);
				}
				return null;
			}
			
			@Override
			public String toString() {
				return "Stop with negative result";
			}
			
		};
	}
	
	/**
	 * Creates a parsing stage node.
	 * 
	 * @param index The stage index.
	 * @return The step node.
	 */
	public static Node createStep(int index) {
		return new StepNode(index);
	}
	
	/**
	 * Creates a fork node.
	 * 
	 * @param index The fork index.
	 * @return The fork node.
	 */
	public static Node createFork(int index) {
		return new ForkNode(index);
	}
	
	/**
	 * Creates an error node.
	 * 
	 * @param error The parse error.
	 * @return The error node.
	 */
	protected static Node createError(ParseError error) {
		return new ErrorNode(error);
	}
	
	/**
	 * Appends a stage node.
	 * 
	 * @param index The stage index.
	 * @return The new node.
	 */
	public Node addStep(int index) {
		Node step = Node.createStep(index);
		attach(step);
		return step;
	}
	
	/**
	 * Appends a sequence of node of stages.
	 * 
	 * @param indexes Indexes of stages.
	 * 
	 * @return The new node.
	 */
	public Node addSteps(int[] indexes) {
		// Each new step hangs under the previous one, forming a chain. An empty array returns this
		// node unchanged.
		Node n = Node.this;
		for(int i : indexes) {
			n = n.addStep(i);
		}
		return n;
	}
	
	/**
	 * Appends a fork node.
	 * 
	 * @param index The fork index.
	 * @return The new node.
	 */
	public Node addFork(int index) {
		Node fork = Node.createFork(index);
		attach(fork);
		return fork;
	}
	
	/**
	 * Appends the specified node.
	 * 
	 * @param node The node to append.
	 */
	protected void attach(Node node) {
		
		// A plain node holds at most one child, so attaching twice throws. ForkNode overrides this
		// to fill its PASS branch instead.
		if(hasChildren()) {
			throw new IllegalStateException("This node branch is already set.");
		}
		
		appendChild(node);
	}
	
	/**
	 * Appends an error test.
	 * 
	 * @param provider The provider for getting the error to test.
	 * 
	 * @return The error test node created.
	 */
	public Node addErrorCheck(AbortIfError.ErrorProvider provider) {
		Node node = new ForkNode(new AbortIfError(provider));
		// FAIL is wired to an end node before attaching, so a failed check always stops the walk.
		// Chaining onto the returned node fills PASS.
		node.setBranch(BinaryBranch.FAIL, endNode());
		attach(node);
		return node;
	}

	/**
	 * Appends a result test.
	 * 
	 * @param provider The provider for getting the result to test.
	 * @return The result test node created.
	 */
	public Node addResultCheck(AbortIfResult.ResultProvider provider) {
		Node node = new ForkNode(new AbortIfResult(provider));
		// Same wiring as the error check: FAIL ends the walk, and chained nodes go on PASS.
		node.setBranch(BinaryBranch.FAIL, endNode());
		attach(node);
		return node;
	}
	
	/**
	 * Sets a child node.
	 * 
	 * @param choice The branch to set.
	 * @param node The node to set on this branch.
	 */
	public Node setBranch(int choice, Node node) {
		// Only forks have numbered branches; every other node type rejects this call.
		throw new IllegalArgumentException("Invalid node type");
	}
	
	/**
	 * Sets a step node as child.
	 * 
	 * @param choice The child id.
	 * @param index The step index.
	 * 
	 * @return The appended node.
	 */
	public Node setBranchStep(int choice, int index) {
		return setBranch(choice, createStep(index));
	}
	
	/**
	 * Adds a fork node to a branching of this node.
	 * 
	 * @param choice The branch id.
	 * @param index The fork index.
	 * 
	 * @return The appended fork node.
	 */
	public Node setBranchFork(int choice, int index) {
		return setBranch(choice, createFork(index));
	}
	
	/**
	 * Adds a parse error to the specified branch. 
	 * 
	 * @param choice The branch id.
	 * @param error The error.
	 * 
	 * @return The added error node.
	 */
	public Node setBranchError(int choice, ParseError error) {
		return setBranch(choice, createError(error));
	}
	
	/**
	 * Executes this node.
	 * 
	 * @param step The calling stage.
	 * @param context The parsing context.
	 * 
	 * @return The next node to call.
	 */
	public Node execute(ParseStep step, ParseContext context) {
		// Continues with the single attached child, if there is one.
		return (Node) getFirstChild();
	}
	
}
