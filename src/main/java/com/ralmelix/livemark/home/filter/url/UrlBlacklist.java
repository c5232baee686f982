/*
 * Loads black words from a line list and answers whether a URL hits one of them. Both constructors
 * parse the lines into a map keyed by word, copy its values into a fresh set and build a
 * BlackWordTree from it. matches normalizes the URL, then walks that tree depth first. A root word
 * absent from the URL skips its subtree, and a word present only in excused spots opens its
 * children. A word present anywhere unexcused ends the walk with true.
 */
package com.ralmelix.livemark.home.filter.url;

import com.garvivel.core.CoreResources;
import com.b.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * URL blacklist made of black words. The list is read from lines starting with "#" (a word), ",p" (a prefix),
 * ",s" (a suffix) and ",c" (a context of the form prefix,,suffix).
 */
public class UrlBlacklist {

    /**
     * Logger of this class.
     */
    protected static final Logger logger = CoreResources.logger;
    private static final String[] PREFIXES = new String[]{ 
          "http://www.", 
          "https://www.",
          "http://www3.",
          "https://www3.",
          "http://", 
          "https://",
          "www." 
    };
    /**
     * Checked in array order after the prefixes; each is stripped if the string still ends with it
     * at that point. "example.com" becomes "example", and "site.co.uk" becomes "site.co", since
     * ".co" is tested before ".uk" is removed.
     */
    private static final String[] SUFFIXES = new String[]{ 
        ".html", 
        ".htm", 
        ".php",
        ".fr",
        ".us",
        ".org",
        ".com",
        ".net",
        ".fr",
        ".us",
        ".com", 
        ".co",
        ".uk",
        ".biz",
        ".info",
        ".tv",
        ".nl", 
        ".eu",
        ".it",
        ".be",
        ".tv",
        ".vs",
        ".ch",
        ".jp",
    };

    protected BlackWordTree tree;
    protected Map<String, BlackWord> entries;

    /**
     * parseEntries also closes the reader itself; the finally covers a parse that throws.
     */
    public UrlBlacklist( InputStream file ) throws IOException {
        // The reader is closed once parsing ends, even if parsing throws.
        BufferedReader reader = IoUtils.openReader( file );
        try {
            entries = parseEntries( reader );
        } finally {
            reader.close();
        }
        // BlackWordTree empties the set it receives, so the words are copied out of the map first,
        // leaving entries intact.
        Set<BlackWord> values = new HashSet<BlackWord>();
        for ( BlackWord w : entries.values() ) {
            values.add( w );
        }
        tree = new BlackWordTree( values );
    }

    public UrlBlacklist( File file ) throws IOException {
        // Same steps as the stream constructor, reading through loadFile.
        entries = loadFile( file );
        Set<BlackWord> values = new HashSet<BlackWord>();
        for ( BlackWord w : entries.values() ) {
            values.add( w );
        }
        tree = new BlackWordTree( values );
    }

    public boolean matches( String url ) {
        // A null URL never matches.
        if ( url == null ) {
            return false;
        }
        url = normalize( url );

        LinkedList<BlackWordTree> toScan = new LinkedList<BlackWordTree>();
        toScan.addAll( tree.children );
        boolean determined = false;
        while ( determined == false && toScan.size() != 0 ) {
            BlackWordTree currentNode = toScan.poll();
            // classify gives 0 when the word is absent, 1 when every occurrence is excused by a
            // prefix, suffix or context, and 2 when an occurrence is not excused.
            int matchResult = currentNode.root.classify( url );

            // the root word occurs: its children are scanned next
            if ( matchResult == 1 ) {
                // Inserting at the front makes the walk depth first: children of a matched word
                // are tried before its remaining siblings. A result of 0 drops the whole subtree,
                // since each word in it contains the root word.
                toScan.addAll( 0, currentNode.children );
            }
            if ( matchResult == 2 ) {
                determined = true;
            }
        }
        return determined;
    }

    private static String normalize( String url ) {
        //important to lower the case of the input to match the items in the database
        String res = url.toLowerCase();
        // strip a trailing slash
        if ( res.endsWith( "/" ) )
            res = res.substring( 0, res.length() - 1 );

        for ( String prefix : PREFIXES ) {
            if ( res.startsWith( prefix ) )
                res = res.substring( prefix.length(), res.length() );
        }
        // strip known suffixes
        for ( String suffix : SUFFIXES ) {
            if ( res.endsWith( suffix ) )
                res = res.substring( 0, res.length() - suffix.length() );
        }

        // Runs after lowercasing; each listed escape becomes its plain vowel, so "caf%c3%a9"
        // becomes "cafe".
        res = res
              .replace( "%C3%A9", "e" )
              .replace( "%c3%a9", "e" )
              .replace( "%e9", "e" )
              .replace( "%c3%a8", "e" )
              .replace( "%c3%aa", "e" )
              .replace( "%c3%a2", "a" )
              .replace( "%c3%a4", "a" )
              .replace( "%c3%af", "i" );

        // The cut at the last "?" comes after suffix stripping, so "page.php?id=2" ends as
        // "page.php".
        int index = res.lastIndexOf( '?' );
        if ( index != -1 )
            res = res.substring( 0, res.lastIndexOf( '?' ) );
        return res;
    }

    /**
     * <code>loadFile</code> reads the black words from a file.
     *
     * @param in a file to scan.
     *
     * @return the black words keyed by word
     *
     * @throws java.io.IOException if the file cannot be read
     */
    public static Map<String, BlackWord> loadFile( File in ) throws IOException {
        // FileReader reads with the platform default charset; the finally closes the reader even
        // when parsing throws.
        FileReader fh = new FileReader( in );

        BufferedReader reader = new BufferedReader( fh );

        try {
            return parseEntries( reader );
        } finally {
            reader.close();
        }
    }

    /**
     * Expects a "#word" header line followed by that word's ",p" prefix lines, then ",s" suffix
     * lines, then ",c" context lines. Returns the words keyed by text; a later duplicate header
     * replaces the earlier one. End of input is detected with reader.ready(), and the reader is
     * closed before returning.
     */
    public static Map<String, BlackWord> parseEntries( BufferedReader reader ) throws IOException {
        Map<String, BlackWord> words = new HashMap<String, BlackWord>();
        String current = "";

        String nextLine = null;

        BlackWord nextWord = null;

        // The first line is waited for, and is null only for empty input, which holds no word.
        nextLine = reader.readLine();
        if ( nextLine == null ) {
            // Empty input gives an empty map.
            return words;
        }

        // load the first word
        if ( nextLine.startsWith( BlackWord.HEADER_PREFIX ) ) {
            current = nextLine.substring(
                  BlackWord.HEADER_PREFIX.length(),
                  nextLine.length() );


            nextWord = new BlackWord( current );

            // A stream holding only one header line yields that single word with no prefixes,
            // suffixes or contexts.
            if ( !reader.ready() ) {
                words.put( nextWord.word, nextWord );
                reader.close();
                return words;
            }
        }

        nextLine = reader.readLine();
        do {
            boolean isContinuing = true;
            //load prefixes
            ArrayList<String> prefixes = new ArrayList<String>();
            while ( nextLine.startsWith( BlackWord.PREFIX_TAG ) && isContinuing ) {
                // One character after the two-letter tag is skipped, so ",p xx" adds "xx". When
                // the reader has nothing more ready, the loop stops with the last line already
                // taken in.
                prefixes.add( nextLine.substring( BlackWord.PREFIX_TAG.length() + 1, nextLine.length() ) ) ;
                if ( reader.ready() ) {
                    nextLine = reader.readLine();
                } else
                    isContinuing = false;
            }
            nextWord.prefixes = prefixes;

            //process suffixes
            ArrayList<String> suffixes = new ArrayList<String>();
            isContinuing = true;
            while ( nextLine.startsWith( BlackWord.SUFFIX_TAG ) && isContinuing ) {
                suffixes.add( nextLine.substring( BlackWord.SUFFIX_TAG.length() + 1, nextLine.length() ) ) ;
                if ( reader.ready() ) {
                    nextLine = reader.readLine();
                } else
                    isContinuing = false;
            }

            nextWord.suffixes = suffixes;

            //process contexts
            ArrayList<String[]> contexts = new ArrayList<String[]>();
            isContinuing = true;
            while ( nextLine.startsWith( BlackWord.CONTEXT_TAG ) && isContinuing ) {
                // The text is split on ",,", so ",c ab,,cd" gives the context {ab, cd}: ab must
                // end the text before the word and cd must start the text after it.
                contexts.add(
                      nextLine.substring( BlackWord.CONTEXT_TAG.length() + 1, nextLine.length() )
                            .split( BlackWord.CONTEXT_SEPARATOR ) )
                ;
                if ( reader.ready() ) {
                    nextLine = reader.readLine();
                } else
                    isContinuing = false;
            }
            nextWord.contexts = contexts;

            // Lines with no known tag (an empty line, an exception) are skipped.
            while ( reader.ready() && !nextLine.startsWith( BlackWord.HEADER_PREFIX ) && !nextLine.startsWith( BlackWord.PREFIX_TAG )
                  && !nextLine.startsWith( BlackWord.SUFFIX_TAG ) && !nextLine.startsWith( BlackWord.CONTEXT_TAG ) ) {
                nextLine = reader.readLine();
            }

            ArrayList<String> exceptions = new ArrayList<String>();
            // A new header closes the current word: the word is stored, and the header starts the
            // next one.
            if ( nextLine.startsWith( BlackWord.HEADER_PREFIX ) ) {
                words.put( nextWord.word, nextWord );

                //load the next word
                current = nextLine.substring( BlackWord.HEADER_PREFIX.length(), nextLine.length() );
                nextWord = new BlackWord( current );

                if ( reader.ready() ) {
                    nextLine = reader.readLine();

                    isContinuing = true;

                    // consecutive headers give words without prefixes, suffixes or contexts
                    while ( nextLine.startsWith( BlackWord.HEADER_PREFIX ) && isContinuing ) {
                        words.put( nextWord.word, nextWord );
                        //load the next word
                        current = nextLine.substring( BlackWord.HEADER_PREFIX.length(), nextLine.length() );
                        nextWord = new BlackWord( current );
                        if ( reader.ready() ) {
                            nextLine = reader.readLine();
                        } else
                            isContinuing = false;
                    }
                }

            }

        } while ( reader.ready() );
        // The last word has no header after it, so it is stored here once the reader has nothing
        // ready.
        words.put( nextWord.word, nextWord );
        reader.close();
        return words;
    }

}
