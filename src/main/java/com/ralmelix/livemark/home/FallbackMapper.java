/*
 * Mapper that passes each message to a wrapped delegate when one was given, and otherwise answers
 * with fallback(), which returns null unless a subclass overrides it. The ComponentManager is only
 * held for subclasses through getContext.
 */
package com.ralmelix.livemark.home;

import com.jalnedor.common.Foundation;
import com.b.component.ComponentManager;

import org.slf4j.Logger;

public abstract class FallbackMapper<C, R> implements Mapper<C, R> {
	protected static final Logger LOG = Foundation.LOG;

	private final ComponentManager context;

	private final Mapper<C, R> delegate;

	protected FallbackMapper(Mapper<C, R> delegate, ComponentManager context) {
		this.delegate = delegate;
		this.context = context;
	}

	@Override
	public R map(C msg) {
		R result;
		if (delegate != null) {
			result = delegate.map(msg);
		} else {
			result = fallback();
		}

		return result;
	}

	protected R fallback() {
		return null;
	}

	public ComponentManager getContext() {
		return context;
	}
}
