/*
 * Ties Dictionary loading to the component lifecycle: start loads once unless loading has already
 * started, wrapping IOException in FormattedException, and stop cancels the background read so a
 * later start loads again.
 */
package com.ralmelix.livemark.dictionary;

import com.ralmelix.exception.FormattedException;
import com.b.component.Component2;
import com.b.component.ComponentManager;

import java.io.IOException;

public class DictionaryLibrary extends Dictionary implements Component2 {

    @Override
    public void create(ComponentManager manager) {

    }

    @Override
    public void start() {
        if (!isLoaded()) try {
            load();
        } catch (IOException e) {
            throw new FormattedException("library loading failed", e);
        }
    }

    @Override
    public boolean stop() {
        return cancelLoading();
    }

    @Override
    public void destroy() {

    }
}
