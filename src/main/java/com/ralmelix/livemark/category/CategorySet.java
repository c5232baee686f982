package com.ralmelix.livemark.category;

import com.b.util.EnumFlags;

public class CategorySet extends EnumFlags<Category>
{

    /**
     * One shared instance; adding categories to it would change it for every caller using EMPTY.
     */
    public static final CategorySet EMPTY = new CategorySet();

    public CategorySet()
    {
        super(Category.class);
    }


    public CategorySet(int mask)
    {
        super(Category.class, mask);
    }


    /**
     * True when the set holds no category, which is how a list entry marks an allowed url.
     */
    public boolean isAllowed()
    {
        return isEmpty();
    }


    public CategorySet(Category... categories)
    {
        super(Category.class);

        for (Category category : categories)
        {
            add(category);
        }
    }

}
