package com.ralmelix.livemark.dictionary;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.category.BasicCategorySet;

import java.util.HashMap;
import java.util.Iterator;

/** Represents a mapping between terms and their categories. */
public class EntryMap implements Iterable<String> {
    private HashMap<String, BasicCategorySet> map;

    public EntryMap() {
        this(0);
    }

    public EntryMap(int estimatedSize) {
        map = new HashMap<String, BasicCategorySet>(estimatedSize);
    }

    /**
     * Adds a term to the category.
     * @param term The term is added to the category.
     * @param category The category is added to the term.
     */
    public void addEntry(String term, BasicCategory category) {
        BasicCategorySet categoryList = map.get(term);
        if (categoryList == null) {
            categoryList = new BasicCategorySet();
            map.put(term, categoryList);
        }
        categoryList.add(category);
    }

    /**
     * Adds the categories of a term to the given set.
     * @param term The term whose categories are added.
     * @param list The set receiving the categories.
     */
    public void mergeEntry(String term, BasicCategorySet list) {
        BasicCategorySet current = map.get(term);
        if (current != null)
            list.addAll(current);
    }

    /**
     * Returns the number of terms stored in the map.
     * @return The number of terms
     */
    public int size() {
        return map.size();
    }

    @Override
    public Iterator<String> iterator() {
        return map.keySet().iterator();
    }

    /**
     * Returns the categories of a term
     * @param term The term to look up.
     * @return The basic category list.
     */
    public BasicCategorySet getEntry(String term) {
        return map.get(term);
    }
}
