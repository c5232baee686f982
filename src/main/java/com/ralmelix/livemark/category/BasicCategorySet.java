/*
 * Holds a set of BasicCategory values as enum flags, built empty, from an int mask, or copied from
 * another set.
 */
package com.ralmelix.livemark.category;

import com.b.util.EnumFlags;

public class BasicCategorySet extends EnumFlags<BasicCategory>
{

    public BasicCategorySet()
    {
        super(BasicCategory.class);
    }


    public BasicCategorySet(int mask)
    {
        super(BasicCategory.class, mask);
    }


    public BasicCategorySet(BasicCategorySet categories)
    {
        super(categories);
    }

}
