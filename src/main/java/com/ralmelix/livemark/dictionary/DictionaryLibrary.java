package com.ralmelix.livemark.dictionary;

import com.ralmelix.exception.FormattedException;
import com.base.component.LifecycleComponent;
import com.b.component.ComponentManager;

import java.io.IOException;

public class DictionaryLibrary extends Dictionary implements LifecycleComponent {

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
