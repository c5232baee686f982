/*
 * Mutable parse settings, preset from the public defaults. copy uses the shallow Object.clone.
 * Every field is a primitive or an enum, so a copy shares nothing mutable with its source.
 * ParseStep's no-argument constructor relies on this to give each step its own copy of the shared
 * defaults.
 */
package com.ralmelix.livemark.parse;

import com.ralmelix.exception.FormattedException;

public class ParseOptions implements Cloneable {

    public enum ParseMode {
        Links, Simple, Sensibility
    }

    public static final int DEFAULT_DEPTH = 4;
    /**
     * The category mask that every new instance starts with.
     */
    public static final int ALL_FLAGS = 1769487;
    public static final int DEFAULT_LIMIT = 4;
    public static final int DEFAULT_SIZE = 4;
    public static final ParseMode DEFAULT_MODE = ParseMode.Simple;

    private int depth = DEFAULT_DEPTH;
    private int flags = ALL_FLAGS;
    private int limit = DEFAULT_LIMIT;
    private int minimumWords = DEFAULT_SIZE;
    private ParseMode mode = DEFAULT_MODE;

    public int getFlags() {
        return flags;
    }

    /**
     * ORs bits into the current mask, while setFlags replaces it. For example, flags 0b0100 with
     * addFlags(0b0001) becomes 0b0101.
     */
    public void addFlags(int categories) {
        flags |= categories;
    }

    public void setFlags(int categories) {
        this.flags = categories;
    }


    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getMinimumWords() {
        return minimumWords;
    }

    public ParseMode getMode() {
        return mode;
    }

    public void setMode(ParseMode mode) {
        this.mode = mode;
    }

    /**
     * Returns a constant 4 whatever setDepth stored.
     */
    public int getMaxDepth() {
        return 4;
    }

    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public ParseOptions copy() {
        try {
            // The class implements Cloneable, so the catch only converts the checked exception.
            return (ParseOptions) clone();
        } catch (CloneNotSupportedException ex) {
            throw new FormattedException("impossible error", ex);
        }
    }
}
