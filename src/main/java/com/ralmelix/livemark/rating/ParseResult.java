package com.ralmelix.livemark.rating;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.category.BasicCategorySet;
import com.ralmelix.livemark.dictionary.Dictionary;
import com.b.util.WordBag;
import jni.com.garvivel.os.parser.WebDocument;

/**
 * Parsing result.
 * This class will store all intermediate information and the final result
 * of the document parsing.
 * 
 */
public class ParseResult {
	
	/**
	 * Whether the document is new.
	 */
	public boolean isNew;
	
	/**
	 * The document parsed.
	 */
	public WebDocument document;
	
	/**
	 * Word counter for the document text.
	 */
	public WordBag wordCounter;
	
	/**
	 * Category scores.
	 */
	public CategoryScores scores;
	
	/**
	 * PICS metatags found.
	 */
	public PicsRating tags;
	
	/**
	 * Language detection result.
	 */
	public LanguageResult languageResult;
	
	/**
	 * Category preconditions of this document.
	 */
	public BasicCategorySet preconditions;
	
	/**
	 * Raw word statistics for each category.
	 */
	public WordStats rawStats;
	
	/**
	 * The categories that should be applied to the current site.
	 */
	public CategoryScores categories;
	
	/**
	 * @return True if the parsing resulted in categories for the document.
	 */
	public boolean hasCategories() {
		// Only the categories field counts; scores are ignored. A stop node's empty container
		// still makes this true.
		return categories != null;
	}
	
	/**
	 * Returns the full description of the {@link ParseResult}.
	 * 
	 * @return The parse result in readable format.
	 */
	public String describe(Dictionary lib) {
		
		// Each section is written only when its field is set. lib is used only for language
		// indexes that are zero or above.
		StringBuilder sb = new StringBuilder();
		
		if(languageResult != null) {
			sb.append("Languages: \n");
			
			// Any negative index prints as undefined; the second language follows the same rule.
			if(languageResult.firstLanguage >= 0) {
				sb.append("\t- ").append(lib.getCategoryName(languageResult.firstLanguage))
					.append(" (").append(languageResult.confidence1).append(")\n");
			}
			else {
				sb.append("\t- undefined\n");
			}
			
			if(languageResult.secondLanguage >= 0) {
				sb.append("\t- ").append(lib.getCategoryName(languageResult.secondLanguage))
					.append(" (").append(languageResult.confidence2).append(")\n");
			}
			else {
				sb.append("\t- undefined\n");
			}
		}
		
		if(preconditions != null) {
			sb.append("\nPrecondition:\n");
			
			// An empty precondition set prints only the header. Otherwise every category is listed
			// with true or false.
			if(!preconditions.isEmpty()) {
				
				for(BasicCategory c : BasicCategory.values()) {
					sb.append('\t').append("- ").append(c.name())
						.append(" : ").append(preconditions.contains(c))
						.append('\n');
				}
			}
		}
		
		if(rawStats != null) {
			sb.append("\nRaw Categories: \n");
			sb.append(rawStats.toString());
		}
		
		if(categories != null) {
			sb.append("\nCategories:\n");
			sb.append(categories.toString());
		}
		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return super.toString()
				+ "To get complete description, use description(Library) instead.";
	}
	
}
