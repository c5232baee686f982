/*
 * Adds to FallbackMapper a lookup that fetches the per-user ProfileEntity for a message's
 * UserAccount. Subclasses supply the store through createStore. The delegate-or-fallback mapping
 * itself is inherited unchanged.
 */
package com.ralmelix.livemark.home;

import com.ralmelix.livemark.home.admin.UserScopedService;
import com.ralmelix.livemark.home.admin.net.ProfileEntity;
import com.ralmelix.livemark.home.admin.net.UserAccount;
import com.ralmelix.livemark.proxy.BaseMessage;
import com.b.component.ComponentManager;

import app.annotation.NonNull;

public abstract class ResourceMapper<C extends BaseMessage, R, T extends ProfileEntity> extends
	FallbackMapper<C, R> {

    protected ResourceMapper(Mapper<C, R> delegate, ComponentManager context) {
	super(delegate, context);
    }

    /**
     * Returns null when the message carries no UserAccount. Otherwise createStore is called anew
     * on each lookup, and the assert checks that the returned entity has the account's key.
     */
    protected T lookup(@NonNull C msg) {
	T data = null;

	UserAccount configSource = msg.getConfigSource();
	if (configSource != null) {
	    data = createStore().dataFor(configSource);

	    assert data.getKey().equals(configSource.getKey());
	}
	return data;
    }

    protected abstract UserScopedService<T> createStore();
}
