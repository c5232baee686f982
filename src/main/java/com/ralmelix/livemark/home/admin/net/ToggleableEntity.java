/*
 * Adds a boolean use flag to a profile entity; isEnabled reports that flag, and subclasses can
 * override it to add their own conditions.
 */
package com.ralmelix.livemark.home.admin.net;

import com.garvivel.core.CoreResources;
import com.store.entity.DynamicType;
import com.store.entity.Entity.Key;

import org.slf4j.Logger;

public abstract class ToggleableEntity<T extends ToggleableEntity> extends com.ralmelix.livemark.home.admin.net.ProfileEntity<T> {

	protected static final Logger logger = CoreResources.logger;

	/*
	 * Model:
	 */

	public static final DynamicType.Field<Boolean> useField = new DynamicType.Field<Boolean>("use", Boolean.class);

	public static void getFields(DynamicType.FieldSet fields) {
		fields.add(useField);
	}

	protected ToggleableEntity() {}

	protected ToggleableEntity(Key key) {
		super(key);
	}

	protected ToggleableEntity(UserAccount customerProfile) {
		// Passes on only the profile's key, so unlike the deprecated ProfileEntity constructor it
		// keeps no profile reference, and getConfigSource returns null.
		super(customerProfile.getKey());
	}

	public Boolean setUse(boolean use) {
		return setValue(useField, use);
	}

	public boolean isUse() {
		return getValue(useField);
	}

	/**
	 * @return {@code true} if the entity is enabled for the user profile, {@code false} otherwise.
	 */
	public boolean isEnabled() {
		return isUse();
	}
}
