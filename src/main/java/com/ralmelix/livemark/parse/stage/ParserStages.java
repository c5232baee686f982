/*
 * Static registry that maps negative stage ids to PipelineStage instances and display names.
 * Built-in stages are registered once, when the class loads. Stages communicate only through the
 * ParseResult held in query.state. DocumentParseStage sets state.document, ScannerStage and
 * PicsStage read it, and CoverageMaskStage merges state.preconditions into state.categories.
 */
package com.ralmelix.livemark.parse.stage;

import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.rating.ParseResult;
import com.ralmelix.livemark.rating.PicsRating;
import com.ralmelix.livemark.detect.page.CategoryMatcher;
import com.ralmelix.livemark.detect.page.ComplianceNoticeDetector;
import com.ralmelix.livemark.detect.page.DictionaryHitCounter;
import com.ralmelix.livemark.detect.page.LanguageScorer;
import com.ralmelix.livemark.detect.page.LanguageWordCounter;
import com.ralmelix.livemark.detect.page.ScoreCalculator;
import com.ralmelix.livemark.detect.page.WebDocumentProcessor;
import com.garvivel.engine.Engine;

import jni.com.garvivel.os.parser.WebDocumentParser;

import org.slf4j.Logger;

public class ParserStages {

    protected static final Logger LOG = Engine.LOG;

    /**
     * Each id is registered at most once. SPARE gets no stage in the static block, so
     * getStage(SPARE) returns null and getName(SPARE) returns "<undefined>".
     */
    public static final int USC = -1;
    public static final int PARSE = -2;
    public static final int SCANNER = -3;
    public static final int PICS = -4;
    public static final int LANGUAGE = -5;
    public static final int COVERAGE = -6;
    public static final int CATEGORIZE = -7;
    public static final int MAGIC = -8;
    public static final int COVERAGE_MASK = -9;
    public static final int WORD_FILTER = -10;
    public static final int SPARE = -11;

    private static ValueRegistry<PipelineStage> registry = new ValueRegistry<PipelineStage>();

    static {
        register(new ComplianceNoticeDetector(), USC, "USC");
        register(new WebDocumentProcessor(), PARSE, "Parse");
        register(new ScannerStage(), SCANNER, "Scanner");
        register(new PicsStage(), PICS, "Pics");
        register(new LanguageScorer(), LANGUAGE, "Language");
        register(new LanguageWordCounter(), COVERAGE, "Coverage");
        register(new DictionaryHitCounter(), CATEGORIZE, "Categorize");
        register(new ScoreCalculator(), MAGIC, "Magic");
        register(new CoverageMaskStage(), COVERAGE_MASK, "Coverage Mask");
        register(new CategoryMatcher(), WORD_FILTER, "Word Filter");
    }

    private ParserStages() {
        // static class
    }

    public static String getName(int index) {
        return registry.getDescription(index);
    }

    public static PipelineStage getStage(int index) {
        return registry.getValue(index);
    }

    public static void register(PipelineStage stage, int index, String description) {
        registry.register(stage, index, description);
    }

    /**
     * Only replaces an id that is already registered. register, by contrast, only accepts a new
     * id.
     */
    public static void overwrite(PipelineStage stage, int index, String description) {
        registry.overwrite(stage, index, description);
    }

    public interface PipelineStage {

        public void run(ParseStep pipeline, ParseContext query);

    }

    /**
     * Processes input page to data structure.
     */
    public static class DocumentParseStage implements PipelineStage {

        public void run(ParseStep pipeline, ParseContext query) {
            ParseResult state = query.state;
            // The assert runs only when assertions are enabled. The state normally comes from
            // ParseStep.initState.
            assert (state != null);

            // parse the document
            try {
                byte[] rawBytes = query.getBytes();
                // The flags come from the pipeline's ParseOptions, not from ParseContext.getFlags.
                int scoreFlags = pipeline.getOptions().getFlags();
                state.document = WebDocumentParser.parse(rawBytes, rawBytes.length, query.getDocument().getCharset(), scoreFlags);
            } catch (Exception e) {
                LOG.error("document processing error", e);
                state.document = null;
            }
        }
    }

    public static class ScannerStage implements PipelineStage {

        public void run(ParseStep pipeline, ParseContext query) {
            ParseResult state = query.state;
            // There is no null check. A null document throws here, and runChain catches that and
            // records it as the context's error.
            state.wordCounter = state.document.createWordContainer();
        }
    }

    static class PicsStage implements PipelineStage {

        public void run(ParseStep pipeline, ParseContext query) {
            ParseResult result = query.state;
            // Cleared first so that tags left from an earlier run do not survive when the page has
            // no PICS data or parsing fails.
            result.tags = null;
            if (result.document != null && result.document.pics != null) {
                try {
                    result.tags = new PicsRating(result.document.pics);
                }
                catch (RuntimeException ex) {
                    LOG.error("Error while parsing pics", ex);
                }
            }
        }
    }

    public static class CoverageMaskStage implements PipelineStage {
        public void run(ParseStep pipeline, ParseContext query) {
            ParseResult state = query.state;
            // If any of the three is null, the stage does nothing.
            if (state != null && state.preconditions != null && state.categories != null)
                state.categories.getCategories().addAll(state.preconditions);
        }
    }
}
