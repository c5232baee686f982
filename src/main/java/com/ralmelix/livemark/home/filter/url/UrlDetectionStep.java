package com.ralmelix.livemark.home.filter.url;

import com.ralmelix.livemark.category.BasicCategory;
import com.ralmelix.livemark.home.filter.DetectorState;
import com.ralmelix.livemark.home.filter.UrlFilterService;
import com.ralmelix.livemark.parse.ParseContext;
import com.ralmelix.livemark.parse.stage.ParseStep;
import com.ralmelix.livemark.parse.stage.ParserStages;

/**
 * Pipeline step that checks the URL of the document against the URL blacklist.
 */
public class UrlDetectionStep implements ParserStages.PipelineStage {

    /**
     * Marks the detector state as enabled when the URL matches the blacklist.
     *
     * @param state the running step.
     * @param story the parse context.
     */
    @Override
    public void run( ParseStep state, ParseContext story ) {
        UrlFilterService filters = (UrlFilterService) story.getDictionary();
        DetectorState theState = (DetectorState) story.state;

        // With no URL, with Porn not accepted, or with no detector, enabled is left unchanged.
        if ( story.getUrl() != null && story.accept( BasicCategory.Porn ) && filters.getUrlDetector() != null ) {

            // ContentFilter's URL check reads enabled and ends the run as Porn when it is true.
            theState.enabled = filters.getUrlDetector().matches( story.getUrl().toString() );

        }
    }
}
