/*
 * Accepts only choices 0 and 1, so forks on these stages take at most two branches.
 */
package com.ralmelix.livemark.tree.condition;

import com.ralmelix.livemark.parse.stage.ValidationStages;

/**
 * Base class for two-way validation stages.
 * 
 */
public abstract class BranchBase implements ValidationStages.ValidationStage {

	@Override
	public boolean matches(int choice) {
		return choice == 0 || choice == 1;
	}

}
