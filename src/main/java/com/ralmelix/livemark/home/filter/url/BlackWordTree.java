/*
 * Groups black words so that a URL is tested against a word only once a shorter word inside it has
 * been found. build takes a set and repeatedly picks a root. Every word containing that root moves
 * into a child tree built the same way, and the rest wait for the next round. The top node's own
 * root is a placeholder, and the set passed in is emptied.
 */
package com.ralmelix.livemark.home.filter.url;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Tree of black words in which the words of each subtree contain the word of its root.
 */
public class BlackWordTree {

    public BlackWord root = new BlackWord( "rootBlackWord" );

    public List<BlackWordTree> children;

    public BlackWordTree( Set<BlackWord> allKeys ) {
        build( allKeys );
    }

    private void build( Set<BlackWord> allKeys ) {
        children = new LinkedList<BlackWordTree>();

        int buildCount = 0;
        while ( allKeys.size() != 0 ) {
            // pickRoot switches to any word that its current pick contains, so from {bet, bets} it
            // ends on bet in either order.
            BlackWord choice = pickRoot( allKeys );
            Set<BlackWord> inSubSet = new HashSet<BlackWord>();
            Set<BlackWord> notInSubSet = new HashSet<BlackWord>();
            collect( allKeys, choice, notInSubSet, inSubSet );
            allKeys = notInSubSet;

            // words containing the chosen one form its subtree
            BlackWordTree subsection = new BlackWordTree( inSubSet );
            subsection.root = choice;
            children.add( subsection );
            buildCount++;
        }
    }

    private void collect(
          Set<BlackWord> allKeys,
          BlackWord choice,
          Set<BlackWord> notInSubSet,
          Set<BlackWord> inSubSet ) {
        for ( BlackWord w : allKeys ) {
            if ( !w.word.contains( choice.word ) ) {
                notInSubSet.add( w );
            } else {
                // The chosen word becomes the child's root, so it is left out of its own subtree.
                if ( !w.equals( choice ) ) {
                    inSubSet.add( w );
                }
            }
        }
        // Clearing empties the caller's set; build then continues with notInSubSet as the
        // remaining words.
        allKeys.clear();
    }

    private BlackWord pickRoot( Set<BlackWord> allKeys ) {
        if ( allKeys.size() == 0 ) {
            return null;
        }
        BlackWord longest = null;
        for ( BlackWord item : allKeys ) {
            if ( longest == null ) {
                longest = item;
            } else {
                if ( longest.word.contains( item.word ) ) {
                    longest = item;
                }
            }
        }
        return longest;
    }
}
