package com.ralmelix.livemark.tree.condition;

import com.ralmelix.livemark.parse.stage.ValidationStages;

/**
 * Defines a validation binary validation.
 * 
 */
public abstract class BinaryBranch implements ValidationStages.ValidationStage {

	/**
	 * Positive result.
	 */
	public static final int PASS = 0;
	
	/**
	 * Negative result.
	 */
	public static final int FAIL = 1;
	
	/**
	 * PASS and FAIL also serve as child indexes in ForkNode, so their values must stay 0 and 1.
	 */
	@Override
	public boolean matches(int choice) {
		return choice == PASS || choice == FAIL;
	}

}
