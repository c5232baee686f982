package com.ralmelix.livemark.category;

/**
 * 14 constants. The first five match BasicCategory in name and order, so both enums share ordinals
 * 0 to 4.
 */
public enum Category {

    /**
     * Porn content
     */
    Porn, // 0

    /**
     * Drugs content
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
    Violence, // 4

    /**
     * Alcool content
     */
    Alcool, // 5

    /**
     * Shopping content
     */
    Shopping, // 6

    /**
     * Medicine content
     */
    Medicine, // 7

    /**
     * Fileshare content
     */
    Fileshare, // 8

    /**
     * Adult_Game content
     */
    AdultGame, // 9

    /**
     * Online_Game content
     */
    OnlineGame, // 10

    /**
     * pest content
     */
    Pest, // 11

    /**
     * null category
     */
    Null, // 12

    /**
     * reserved
     */
    Reserved; // 13

    public static final int COUNT = values().length;
}
