package com.ralmelix.livemark.rating;

import com.ralmelix.livemark.category.BasicCategory;

/**
 * Map between category and word statistics.
 * 
 */
public class WordStats {
	
	/**
	 * Total of words parsed.
	 */
	public int words;
	
	/**
	 * Total of unique words parsed.
	 */
	public int uniqueWords; 
	
	/**
	 * Statistics values for each category.
	 */
	public float[][] categoryValues;
	
	/**
	 * Builds the word statistics container.
	 */
	public WordStats() {
		uniqueWords = 0;
		// There is one row of four values per category, indexed by ordinal. words keeps its
		// default of 0.
		categoryValues = new float[BasicCategory.COUNT][4];
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\t- Words: ").append(words)
			.append("\n\t- Unique Words: ").append(uniqueWords);
		
		for(int i = 0; i < categoryValues.length; i++) {
			float[] row = categoryValues[i];
			
			// Row i is labelled with the category of ordinal i, so row order must follow
			// BasicCategory ordinals.
			sb.append("\n\t- ").append(BasicCategory.fromOrdinal(i).name()).append(": ");
			
			for(int j = 0; j < row.length; j++) {
				if(j > 0) {
					sb.append(", ");
				}
				sb.append(row[j]);
			}
		}
		
		sb.append('\n');
		return sb.toString();
	}
	
}
