package com.ralmelix.livemark.rating;

import java.util.Arrays;

/**
 * Stores the results of a language detection for a document.
 * 
 */
public class LanguageResult {
	
	/**
	 * Weight of each language.
	 */
	public float[] weights;
    
    /**
     * Detected first language.
     */
    public int firstLanguage;
    
    /**
     * Detected second language.
     */
    public int secondLanguage;

    /**
     * First language confidence level.
     */
    public float confidence1;
    
    /**
     * Second language confidence level.
     */
    public float confidence2;
	
	public LanguageResult(int languageCount) {
		// -1 marks "no language". LanguageDetected and ParseResult.describe treat any negative
		// index as undefined. Both confidences start at 0.
		firstLanguage = secondLanguage = -1;
		// There is one weight per language; a negative count throws NegativeArraySizeException.
		weights = new float[languageCount];
	}
	
	@Override
	public String toString() {
		return "LanguageResult information:"
				+ "\n\tlang1: " + firstLanguage
				+ "\n\tlang2: " + secondLanguage
				+ "\n\tweights: " + Arrays.toString(weights)
				+ "\n\tconfidence1: " + confidence1
				+ "\n\tconfidence2: " + confidence2
				+ "\n";
	}
}
