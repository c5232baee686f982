/*
 * Base for entities owned by a user profile. Its model takes in every synced field of the
 * UserAccount type, and it can hold a profile reference that lives only in memory.
 */
package com.ralmelix.livemark.home.admin.net;

import app.annotation.NonNull;
import com.store.entity.DynamicObject;
import com.store.entity.DynamicType;
import com.store.entity.Entity;

import java.util.Collections;

public abstract class ProfileEntity<T extends ProfileEntity> extends DynamicObject<T> implements ConfigurationProvider {

	/*
	 * Model:
	 */

	public static void getFields(DynamicType.FieldSet fields) {
		Collections.addAll(fields, DynamicType.forClass(UserAccount.class).getSyncedFields());
	}

	protected ProfileEntity() {}

	protected ProfileEntity(@NonNull Entity.Key key) {
		super(key);
	}

	/**
	 * Build a new entity for the given profile
	 */
	@Deprecated protected ProfileEntity(UserAccount profile) {
		this(profile.getKey());
		// Only this constructor sets the transient profile, so getConfigSource returns null for an
		// entity built through any other constructor.
		this.profile = profile;
	}

	private transient UserAccount profile;

	@Override @Deprecated public UserAccount getConfigSource() {
		return profile;
	}

	@Override
	public synchronized T copy() {
		return super.copy();
	}
}
