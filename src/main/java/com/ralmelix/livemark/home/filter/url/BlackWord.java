package com.ralmelix.livemark.home.filter.url;

import java.util.ArrayList;

/**
 * A word to look for in URLs, with the prefixes, suffixes and contexts around it that make an occurrence
 * harmless.
 */
public class BlackWord {

    /**
     * Line tags read by UrlBlacklist.parseEntries.
     */
    public static final String HEADER_PREFIX = "#";

    public static final String PREFIX_TAG = ",p";

    public static final String SUFFIX_TAG = ",s";

    public static final String CONTEXT_TAG = ",c";

    public static final String CONTEXT_SEPARATOR = ",,";

    public static final String EXCEPTION_TAG = "!!";

    public String word;

    public ArrayList<String> prefixes;

    public ArrayList<String> suffixes;

    public ArrayList<String[]> contexts;

   /**
    * Creates a black word with no prefixes, suffixes or contexts.
    *
    * @param word the word to look for.
    */
    public BlackWord( String word ) {
        this.word = word;
        this.prefixes = new ArrayList<String>();
        this.suffixes = new ArrayList<String>();
        this.contexts = new ArrayList<String[]>();
    }

    /**
     * Returns 2 when an occurrence is not excused, 1 when the word occurs but every checked
     * occurrence is excused, and 0 when it is absent. An occurrence is excused when the text
     * before it ends with a prefix, the text after it starts with a suffix, or both sides match
     * one context. For word "cat" with prefix "bob", "bobcat" gives 1.
     */
    public int classify( String url ) {
        boolean blackHit = false;
        // if black word in the candidate word's url
        boolean blackWordHit = ( url.indexOf( word ) != -1 );
        int position = url.indexOf( word );
        while ( position != -1 && !blackHit ) {
            // we obviously have a candidate black word
            blackHit = true;

            //filter by prefixes, suffixes and contexts
            String prefix = url.substring( 0, position );
            for ( int i = 0; i < prefixes.size() && blackHit; ++i ) {
                if ( prefix.endsWith( prefixes.get( i ) ) ) {
                    blackHit = false;
                }
            }

            String suffix = url.substring( position + word.length(), url.length() );
            for ( int i = 0; i < suffixes.size() && blackHit; ++i ) {
                if ( suffix.startsWith( suffixes.get( i ) ) ) {
                    blackHit = false;
                }
            }
            String[] n;
            for ( int i = 0; i < contexts.size() && blackHit; ++i ) {
                n = contexts.get( i );
                // Each context needs both parts, since n[1] is read.
                if ( ( prefix ).endsWith( n[0] ) && ( suffix ).startsWith( n[1] ) ) {
                    blackHit = false;
                }
            }
            
            // An occurrence at the last character leaves nothing more to search. Otherwise the
            // search resumes one character further on the cut string, and later prefixes see only
            // that string. So "bobcatcat" with prefix "bob" gives 2, because the second "cat" has
            // only "at" before it.
            if(position+1 >= url.length()) position=-1;
            else {
                // search again in the rest after this occurrence
                url = url.substring( position + 1, url.length() );
                position = url.indexOf( word );
            }

        }
        if ( blackHit ) return 2;

        if ( blackWordHit ) return 1;

        return 0;

    }
}
