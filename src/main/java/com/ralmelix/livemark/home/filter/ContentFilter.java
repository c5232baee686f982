/*
 * Builds, caches and serves step trees that classify a fetched page, whose checks can end a run
 * early with category scores or an error. The static block registers three stages under numeric
 * ids that buildChain later places by id. forMode picks one of four cached chains by mode and
 * image-search flag, and builds a chain the first time it is asked for. newState gives each run a
 * DetectorState, through which stages hand data to the checks after them: UrlDetectionStep sets
 * its enabled flag and ImageSearchStep its handler.
 */
package com.ralmelix.livemark.home.filter;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.dictionary.Dictionary;
import com.ralmelix.livemark.dictionary.loader.FilterWordsLoader;
import com.ralmelix.livemark.home.admin.net.FilterSettings;
import com.ralmelix.livemark.home.filter.url.UrlDetectionStep;
import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.ParseError;
import com.ralmelix.livemark.parse.Resource;
import com.ralmelix.livemark.rating.CategoryScores;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ParserStages;
import com.ralmelix.livemark.tree.condition.AbortIfError;
import com.ralmelix.livemark.tree.condition.AbortIfResult;
import com.ralmelix.livemark.detect.page.CategoryMatcher;
import com.ralmelix.livemark.tree.node.Node;
import com.garvivel.core.CoreResources;
import com.b.util.WordMap;

import java.io.IOException;

import jni.com.garvivel.engine.XolFile;

import org.slf4j.Logger;

/**
 * Content parsing pipeline for web pages.
 * <p>
 * The static initializer registers the image search, strict word filter and URL detection steps;
 * {@link #forMode} builds and caches the pipeline for a filtering mode. At any point in the pipeline a
 * sufficient result stops the process.
 */
public class ContentFilter extends ParseStep {

    static {
        // register the steps used by the pipelines built below
        ParserStages.register( new ImageSearchStep(), ContentFilter.IMAGE_SEARCH_ID, "Image Search" );

        // Id 2 is also the selector forMode passes for WHITE_LIST, so in that chain branch 0 of
        // the first fork runs this filter.
        ParserStages.register( new StrictWordFilterStep(), ContentFilter.STRICT_WORD_ID, "Strict Word Filter" );

        // Registered under -11, the id buildChain adds first when both image search and the URL
        // detector are on.
        ParserStages.register( new UrlDetectionStep(), -11, "URL detection" );
    }

    protected static final Logger logger = CoreResources.logger;

    protected static final int IMAGE_SEARCH_ID = 1;

    protected static final int STRICT_WORD_ID = 2;

    /**
     * Slots 0 and 1 hold DYNAMIC/TOPNET chains without and with image search; slots 2 and 3 hold
     * WHITE_LIST chains with and without it. A slot is filled only once, so the includeUrlDetector
     * value of the first call for a slot decides whether its chain has the URL step.
     */
    private static ContentFilter[] cache = new ContentFilter[ 4 ];

    @Override
    public ParseResult newState() {
        // The URL and image checks and both stages in this class cast context.state to this type.
        return new DetectorState();
    }

    /**
     * Sets the NOT_ENOUGH_WORDS branch for the given port of a node.
     *
     * @param branch port identifier.
     * @param step node to add the branch to.
     */
    private static void addNotEnoughWordsBranch( int branch, Node step ) {
        step.setBranchError( branch, NOT_ENOUGH_WORDS );
    }

    /**
     * Appends steps one after another, keeping the tail in treeNode and subNode, and returns the
     * head, stages. The order is: optional URL step -11, step -1, optional image search, -2, then
     * -3 with a fork. Branch 1 of that fork fails with NOT_ENOUGH_WORDS. Branch 0 runs selector,
     * -5, -6 and a second fork, whose branch 1 stops and whose branch 0 runs -7, the minimum-word
     * check, -4, -8 and -9.
     */
    private static ContentFilter buildChain( int selector, boolean hasImageSearch, boolean hasDetector ) {
        ContentFilter stages = new ContentFilter();
        Node treeNode = stages;

        // url detection comes first when enabled
        if ( hasImageSearch && hasDetector )
            treeNode = treeNode.addStep( -11 ).addResultCheck( new AbortIfResult.ResultProvider() {
                @Override
                public CategoryScores provide( ParseStep state, ParseContext result ) {
                    // Returning null lets the run go on; a non-null score, here Porn, ends the run
                    // with that result. The flag read here is the one UrlDetectionStep set from
                    // the blacklist match.
                    CategoryScores report = null;
                    DetectorState detector = (DetectorState) result.state;
                    if ( detector.enabled ) {
                        report = new CategoryScores( false );
                        report.getCategories().add( BasicCategory.Porn );
                    }
                    return report;
                }
            } );

        Node subNode = treeNode.addStep( -1 ).addResultCheck( new AbortIfResult.ResultProvider() {
            @Override
            public CategoryScores provide( ParseStep step, ParseContext context ) {
                ParseResult state = context.state;
                CategoryScores report = null;
                // Only a new state in a context that accepts the Porn category aborts; a null
                // state, or a context refusing Porn, continues to the next step.
                if ( state != null && state.isNew ) {
                    if ( context.accept( BasicCategory.Porn ) ) {
                        report = new CategoryScores( false );
                        report.getCategories().add( BasicCategory.Porn );
                    }
                }
                return report;
            }
        } );
        // image search step
        if ( hasImageSearch ) {
            subNode = subNode.addStep( IMAGE_SEARCH_ID ).addResultCheck( new AbortIfResult.ResultProvider() {
                @Override
                public CategoryScores provide( ParseStep state, ParseContext context ) {
                    DetectorState theState = (DetectorState) context.state;
                    // ImageSearchStep left the image's categories in handler, or null when the
                    // image gave none; a non-null value ends the page's run with the image result.
                    CategoryScores report = theState.handler;
                    if ( report != null )
                        logger.debug( "Abort with result from ImageSearchStep: {}", theState.handler );
                    else report = null;
                    return report;
                }
            } );
        }
        subNode = subNode.addStep( -2 ).addErrorCheck( new AbortIfError.ErrorProvider() {
            @Override
            public ParseError provide( ParseStep step, ParseContext context ) {
                ParseError err = null;
                // A missing state or parsed document after step -2 ends the run with error code 0,
                // so later steps never read a null document.
                if ( context.state == null || context.state.document == null )
                    err = new ParseError( 0, "Undefined error while parsing document." );
                return err;
            }
        } );
        subNode = subNode.addStep( -3 ).addFork( -1 );
        // Port 1 of the fork gets the NOT_ENOUGH_WORDS error; port 0 continues below.
        addNotEnoughWordsBranch( 1, subNode );

        subNode = subNode.setBranchStep( 0, selector ).addResultCheck( new AbortIfResult.ResultProvider() {
            @Override
            public CategoryScores provide( ParseStep step, ParseContext context ) {
                CategoryScores report = null;
                // Scores left by the selector step stop the run with those scores; with none,
                // branch 0 goes on to -5.
                if ( context.state.scores != null ) {
                    report = context.state.scores;
                }
                return report;
            }
        } );

        subNode = subNode.setBranchStep( 0, -5 ).addStep( -6 )
              .addFork( -3 );

        // Port 1 of the second fork ends the run without further steps.
        subNode.setBranch( 1, Node.stopNode() );
        subNode.setBranchStep( 0, -7 ).addErrorCheck( new AbortIfError.ErrorProvider() {
            @Override
            public ParseError provide( ParseStep step, ParseContext context ) {
                ParseError error = null;
                if ( context.state != null && context.state.rawStats != null ) {

                    // With a minimum of 50 and 30 counted words, the check fails with "Not enough
                    // recognized words."; 50 or more words, or no rawStats, lets -4, -8 and -9
                    // run.
                    int minWordLimit = step.getOptions().getMinimumWords();
                    int wordCount = context.state.rawStats.words;
                    if ( wordCount < minWordLimit ) {
                        error = new ParseError( 0, "Not enough recognized words." );
                    }
                }
                return error;
            }
        } ).addStep( -4 ).addStep( -8 ).addStep( -9 );

        return stages;
    }

    /**
     * Returns the shared chain for a mode, building it on first request; NONE, and any mode not
     * listed, reach the IllegalStateException.
     */
    public static ContentFilter forMode( FilterSettings.FilterMode mode, boolean canSearchImages, boolean includeUrlDetector ) {
        switch ( mode ) {
            case NONE:
            case WHITE_LIST:

                // WHITE_LIST without a white list runs the strict word filter in slots 2 and 3;
                // NONE gets no chain.
                if ( mode == FilterSettings.FilterMode.WHITE_LIST ) {
                    // For example, WHITE_LIST with canSearchImages false uses slot 3 and a chain
                    // with no image search step.
                    int theIndex = canSearchImages ? 2 : 3;
                    int theId = 2;
                    if ( cache[ theIndex ] == null ) {
                        cache[ theIndex ] = buildChain( theId, canSearchImages, includeUrlDetector );
                    }
                    return cache[ theIndex ];
                }

                // Leaving the switch reaches the throw below.
                break;

            case DYNAMIC:
            case TOPNET:
                int theIndex = canSearchImages ? 1 : 0;
                // Both DYNAMIC and TOPNET run step -10 on branch 0 of the first fork, so they
                // share slots 0 and 1.
                int theId = -10;
                if ( cache[ theIndex ] == null ) {
                    cache[ theIndex ] = buildChain( theId, canSearchImages, includeUrlDetector );
                }
                return cache[ theIndex ];
            default:
                break;
        }
        throw new IllegalStateException( "Invalid filtering mode " + mode );
    }

    /**
     * Fetches a search image for the page URL and classifies it with a nested chain, saving its
     * categories in the page state's handler for the check that follows IMAGE_SEARCH_ID. The
     * context must be a SearchResult and its dictionary a UrlFilterService.
     */
    protected static final class ImageSearchStep implements ParserStages.PipelineStage {
        @Override
        public void run( ParseStep step, ParseContext ctx ) {
            SearchResult story = (SearchResult) ctx;
            DetectorState state = (DetectorState) ctx.state;
            SearchEngineRewriter search = new SearchEngineRewriter();
            search.setCookie( story.getName() );
            try {
                Resource resource = search.fetchSearchImage( ctx.getUrl() );
                if ( resource != null && resource.bytes != null ) {
                    SearchResult imageCtx = new SearchResult( resource, null, ctx.getUrl(), ctx
                          .getDictionary(), story.getMatcher() );
                    // Passing canSearchImages false below gives a chain with neither this step nor
                    // the URL step, so the nested run cannot search for an image again.
                    UrlFilterService filters = (UrlFilterService) story.getDictionary();
                    // the image is filtered without the url detector
                    forMode( story.getFilter(), false,  filters.getDetectorEnabled()).process( imageCtx );
                    // Any earlier handler is replaced here. When no resource or no bytes come
                    // back, or the fetch throws, handler keeps its value and the page run goes on.
                    if (  imageCtx.state.hasCategories() && !imageCtx.state.categories.isEmpty() ) {
                        state.handler = imageCtx.state.categories;
                    } else {
                        state.handler = null;
                    }
                }
            } catch ( IOException e ) {
                logger.warn( "image search failover failed", e );
            }
        }
    }

    /**
     * Word-list matcher that reads the strict filter map from the UrlFilterService dictionary and
     * starts each match from an empty CategoryScores(false).
     */
    protected static class StrictWordFilterStep extends CategoryMatcher {

        @Override
        protected WordMap<FilterWordsLoader.FilterApplier> getDictionary( Dictionary filter ) {
            return ( ( UrlFilterService ) filter ).getStrictFilter();
        }

        @Override
        protected CategoryScores createEmptyResult( ParseContext story ) {
            CategoryScores result = new CategoryScores( false );
            return result;
        }
    }
}
