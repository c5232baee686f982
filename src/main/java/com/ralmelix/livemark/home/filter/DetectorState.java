package com.ralmelix.livemark.home.filter;

import com.ralmelix.livemark.rating.CategoryScores;
import com.ralmelix.livemark.rating.ParseResult;

/** The configuration of an URL Category Detector. */
public class DetectorState extends ParseResult {

	/** If this URL category detector is activated. */
	public boolean enabled;

	/** The handler for the URL DB for a given category detector. */
	public CategoryScores handler;
}
