package com.ralmelix.livemark.rating;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.category.BasicCategorySet;

/**
 * Container for a set of categories and their score.
 * 
 */
public class CategoryScores implements Cloneable {
	
	/**
	 * List of categories.
	 */
	private BasicCategorySet categories;
	
	/**
	 * Score for each category, or <code>null</code> when
	 * this container keeps no scores.
	 */
	private float[] scores;
	
	/**
	 * Builds a scores storage container.
	 * 
	 * @param isScore <code>true</code> if this container should make 
	 * category scores available.
	 */
	public CategoryScores(boolean isScore) {
		categories = new BasicCategorySet();
		// Without isScore, scores stays null: getScore returns -1 and setScore throws
		// NullPointerException.
		if(isScore) {
			scores = new float[BasicCategory.COUNT];
		}
	}
	
	/**
	 * Builds the container with the specified categories.
	 * 
	 * @param categories The categories to store.
	 */
	public CategoryScores(BasicCategory[] categories) {
		// Containers built this way hold categories but never scores.
		this(false);
		for(BasicCategory c : categories) {
			this.categories.add(c);
		}
	}

	/**
	 * @return <code>true</code> if this container
	 * makes category scores available.
	 */
	public boolean hasScores() {
		return scores != null;
	}
	
	/**
	 * @return The stores categories.
	 */
	public BasicCategorySet getCategories() {
		return categories;
	}
	
	/**
	 * Returns the specified category score.
	 * 
	 * @param category The category to query the score for.
	 * @return The category score.
	 */
	public float getScore(BasicCategory category) {
		// -1 means this container keeps no scores, not a real score.
		return hasScores() ? scores[category.ordinal()] : -1;
	}
	
	/**
	 * Sets a category score.
	 * 
	 * @param category The category to set.
	 * @param score Category score.
	 */
	public void setScore(BasicCategory category, float score) {
		// This needs a container built with isScore true; otherwise scores is null and this
		// throws.
		this.scores[category.ordinal()] = score;
	}

	/**
	 * @return <code>true</code> if this list contains no categories,
	 * <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		return this.categories.isEmpty();
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone copies fields shallowly, so the set and the array are replaced to keep the
		// clone independent of later changes.
		CategoryScores clone = (CategoryScores) super.clone();
		clone.categories = new BasicCategorySet(categories);
		if(scores != null) {
			clone.scores = scores.clone();
		}
		return clone;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if(categories != null && !categories.isEmpty()) {
			// Output follows the category declaration order, not the order categories were added.
			for(BasicCategory c: BasicCategory.values()) {
				if(categories.contains(c)) {
					sb.append("\t- ").append(c.name());
					
					if(hasScores()) {
						sb.append(" with confidence :").append(getScore(c));
					}

					sb.append("\n");
				}
			}
		}
		return sb.toString();
	}
	
}
