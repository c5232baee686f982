package com.app.service.category;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.category.BasicCategorySet;
import com.ralmelix.livemark.category.UrlCategory;
import com.ralmelix.livemark.category.UrlCategorySet;
import com.b.util.EnumFlags;

import java.util.List;

/**
 * Set of Category flags, where the bit positions are enum ordinals. Category keeps its ordinals
 * aligned with BasicCategory ordinals.
 */
public class CategorySet extends EnumFlags<Category> {
    private static final com.ralmelix.livemark.category.UrlCategorySet exemptions = new com.ralmelix.livemark.category.UrlCategorySet(
        com.ralmelix.livemark.category.UrlCategory.Shopping,
        com.ralmelix.livemark.category.UrlCategory.Medicine,
        com.ralmelix.livemark.category.UrlCategory.Fileshare,
        com.ralmelix.livemark.category.UrlCategory.Pest,
        com.ralmelix.livemark.category.UrlCategory.Null);

    /**
     * A null list gives null, not an empty set. An empty list gives an empty set.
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
     * Looks up by the BasicCategory ordinal, so it relies on both enums sharing declaration order.
     */
    public boolean containsCode(BasicCategory category) {
        return hasOrdinal(category.ordinal());
    }

    public boolean containsCategory(BasicCategorySet category) {
        return category != null && contains(category.getCategory());
    }

    /**
     * True when the URL's categories overlap the selected ones, or when the URL carries any
     * exempted category. Three cross-matches also count, e.g. Porn selected also catches
     * AdultGame.
     */
    public boolean matchesRule(UrlCategorySet set) {
        if (intersectsMask(set.getMask())) {
            return true;
        }

        // Exempted categories match whatever categories are selected, even none.
        if (set.intersects(exemptions)) {
            return true;

        }

        if (contains(Category.Porn) && set.contains(UrlCategory.AdultGame)) {
            return true;
        }

        if (contains(Category.Drug) && set.contains(UrlCategory.Alcool)) {
            return true;
        }

        if (contains(Category.Casino) && set.contains(UrlCategory.OnlineGame)) {
            return true;
        }

        return false;

    }
}
