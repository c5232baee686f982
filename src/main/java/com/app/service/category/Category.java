/*
 * Maps five filter categories onto the matching BasicCategory entries, keeping each one's
 * BasicCategory ordinal as its code and a resource key for its display label, and fromCode does
 * the reverse lookup.
 */
package com.app.service.category;

import com.ralmelix.livemark.category.BasicCategory;
import com.app.annotation.ResourceKey;
import com.garvivel.core.CoreResources;

// Declared in the same order as BasicCategory; flags are matched by ordinal
public enum Category {
    Porn(BasicCategory.Porn, "category.porn"),
    Drug(BasicCategory.Drug, "category.drug"),
    Casino(BasicCategory.Casino, "category.casino"),
    Racism(BasicCategory.Racism, "category.racism"),
    Violence(BasicCategory.Violence, "category.violence");

    public final int code;

    @ResourceKey
    private final String key;

    public static final int count = values().length;

    Category(BasicCategory category, @ResourceKey String title) {
        this.key = title;
        // The code is taken from the BasicCategory ordinal, so Casino gets
        // BasicCategory.Casino.ordinal() rather than its own position.
        this.code = category.ordinal();
    }

    public String getLabel() {
        return CoreResources.resources.getString(key);
    }

    public static Category fromCode(int code) {
        for (Category category : values()) {
            if (category.code == code) {
                return category;
            }
        }
        // Returns null when no constant has the given code, so callers must check the result.
        return null;
    }
}
