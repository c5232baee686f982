package com.ralmelix.livemark.home.filter;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.category.BasicCategorySet;
import com.ralmelix.livemark.dictionary.Dictionary;
import com.ralmelix.livemark.home.admin.net.FilterSettings.FilterMode;
import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.Resource;
import com.app.service.category.Category;
import com.app.service.category.CategorySet;

import java.net.URL;
import java.util.List;

/**
 * A parse context for a fetched resource, with an alias, a filter mode and a
 * category matcher.
 */
public class SearchResult extends ParseContext {

	/** The alias for this result item. */
	private final String name;

	/** The content filtering mode to apply for this page. */
	private FilterMode filter;

	/** An object for matching categories. */
	protected CategorySet matcher;

	/**
	 * Creates a result item for a resource.
	 *
	 * @param res
	 *            the resource.
	 * @param alias
	 *            an alternate user facing name for the resource.
	 * @param referenceUrl
	 *            an URL for the referenced resource (might be a file).
	 * @param categories
	 *            a set of categories to use for category matching.
	 */
	public SearchResult(Resource res, String alias, URL referenceUrl, @app.annotation.NonNull Dictionary dict, CategorySet categories) {
		super(res, referenceUrl, dict);
		// Null categories become an empty set, so both accept methods can call the matcher without
		// a null check.
		this.matcher = (categories != null) ? categories : new CategorySet();
		this.name = alias;
	}

	/**
	 * Creates a result item for a resource.
	 *
	 * @param res
	 *            the resource.
	 * @param alias
	 *            an alternate user facing name for the resource.
	 * @param referenceUrl
	 *            an URL for the referenced resource (might be a file).
	 * @param categories
	 *            a list of categories to use for category matching.
	 */
	public SearchResult(Resource res, String alias, URL referenceUrl, Dictionary dict, List<Category> categories) {
		// Delegates so that the null handling of the main constructor also applies to whatever
		// fromList returns.
		this(res, alias, referenceUrl, dict, CategorySet.fromList(categories));
	}

	/*************************************************************************
	 * >>> NAMING ** >>> ***********************************************************
	 * ****************
	 */

	/**
	 * The alias is alternate user facing name for the resource. It is
	 * not the page title nor the file name but a name that can be used to refer to
	 * the resource in a user facing context.
	 */
	public String getName() {
		// May be null, since the alias is stored as given.
		return name;
	}

	/*************************************************************************
	 * >>> FILTERING ***********************************************************
	 * ***************
	 */

	/** Gets the content filter to apply to this resource. */
	public FilterMode getFilter() {
		// Null until setFilter is called; the constructors never set it.
		return filter;
	}

	/** Sets the content filter for this resource. */
	public void setFilter(FilterMode filter) {
		this.filter = filter;
	}

	/*************************************************************************
	 * >>> CATEGORY MATCHING ***************************************************
	 * *******************
	 */

	/** Indicates the category matching object for this resource. */
	public CategorySet getMatcher() {
		return matcher;
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(BasicCategory category) {
		// A single category is matched by its code; sets go through containsCategory below.
		return matcher.containsCode(category);
	}

	/** {@inheritDoc} */
	@Override
	public boolean accept(BasicCategorySet categories) {
		return matcher.containsCategory(categories);
	}
}
