package com.ralmelix.livemark.category;

public enum BasicCategory {

    /**
     * Porn content
     */
    Porn, // 0

    /**
     * Drug content
     */
    Drug, // 1

    /**
     * Casino content
     */
    Casino, // 2

    /**
     * Racism content
     */
    Racism, // 3

    /**
     * Violence content
     */
    Violence; // 4

    public static final int COUNT = values().length;

    /**
     * Returns null for any ordinal outside 0 to 4. Declaration order defines the mapping, so
     * reordering changes decoded values.
     */
    public static BasicCategory fromOrdinal(int ordinal) {
        for (BasicCategory category : values()) {
            if (category.ordinal() == ordinal) {
                return category;
            }
        }

        // return null if no match
        return null;
    }
}
