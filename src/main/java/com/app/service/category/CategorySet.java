/*
 * Holds a set of Category flags and decides whether a rule built from them applies to the
 * categories reported for a URL. matchesRule is the main query. It compares raw flag masks first,
 * then checks a fixed exemptions set, then tests three cross-category pairings.
 */
package com.app.service.category;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.category.BasicCategorySet;
import com.b.util.EnumFlags;

import java.util.List;

public class CategorySet extends EnumFlags<Category> {
    private static final com.ralmelix.livemark.category.CategorySet exemptions = new com.ralmelix.livemark.category.CategorySet(
        com.ralmelix.livemark.category.Category.Shopping,
        com.ralmelix.livemark.category.Category.Medicine,
        com.ralmelix.livemark.category.Category.Fileshare,
        com.ralmelix.livemark.category.Category.Pest,
        com.ralmelix.livemark.category.Category.Null);

    /**
     * A null list yields a null set rather than an empty one, while an empty list yields an empty
     * set.
     */
    public static CategorySet fromList(List<Category> cats) {
        CategorySet set = null;
        if (cats != null) {
            set = new CategorySet();
            for (Category c : cats) {
                set.add(c);
            }
        }
        return set;
    }

    public CategorySet() {
        super(Category.class);
    }

    public CategorySet(int mask) {
        super(Category.class, mask);
    }

    public static CategorySet createFull() {
        CategorySet me = new CategorySet();
        me.fill();
        return me;
    }


    /**
     * Tests the flag at the BasicCategory ordinal, which lines up with Category.code only while
     * both enums keep the same order.
     */
    public boolean containsCode(BasicCategory category) {
        return hasOrdinal(category.ordinal());
    }

    public boolean containsCategory(BasicCategorySet category) {
        return category != null && intersectsMask(category.getFlags());
    }

    /**
     * Returns true on the first hit: a shared flag bit, any category from the exemptions set, or
     * one of three pairings. For example, a set holding only Alcool matches when Drug is present
     * and fails when it is absent.
     */
    public boolean matchesRule(com.ralmelix.livemark.category.CategorySet set) {
        if (intersectsMask(set.getFlags())) {
            return true;
        }

        if (set.intersects(exemptions)) {
            return true;

        }

        if (contains(Category.Porn) && set.contains(com.ralmelix.livemark.category.Category.AdultGame)) {
            return true;
        }

        if (contains(Category.Drug) && set.contains(com.ralmelix.livemark.category.Category.Alcool)) {
            return true;
        }

        if (contains(Category.Casino) && set.contains(com.ralmelix.livemark.category.Category.OnlineGame)) {
            return true;
        }

        return false;

    }
}
