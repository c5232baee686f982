/*
 * Entity manager that stores client service details in the table named by SERVICE_NAME. getSchema
 * resolves the DataStore lazily from the component type given by GenericService.archiveClass().
 * addLoaders maps four ClientInfo fields into that table, each with its own length limit.
 */
package com.ralmelix.livemark.home;

import com.ralmelix.livemark.home.admin.GenericService;
import com.ralmelix.livemark.home.admin.SingleEntityManager;
import com.ralmelix.livemark.service.ClientInfo;
import com.store.entity.DynamicType;
import com.framework.entity.persistence.PersistenceMapper;
import com.b.store.h2.DataStore;
import com.app.entity.persistence.mapping.FieldMapping;

import java.util.Collections;
import java.util.Set;

public class ServiceSchema extends SingleEntityManager {

	public static final String SERVICE_NAME = "service";

	private DataStore schema;

	@Override
	protected DataStore getSchema() {
		// Resolved on first use and cached; requireComponent is called only while the field is
		// still null.
		if (schema == null) {
			schema = requireComponent(GenericService.archiveClass());
		}
		return schema;
	}

	@Override
	public void addLoaders(DynamicType type, Set<FieldMapping> store) {
		PersistenceMapper mapper = getEntityStore();
		DataStore.Table mappyTyped = getSchema().getOrCreateTable(
				SERVICE_NAME);
		// Adds to the caller's set rather than replacing it. The limits are 255 for client and
		// computer, 24 for the serial, and 1 for the expiration field.
		Collections.addAll(store, //
				mapper.mapFieldWithLimit(ClientInfo.CLIENT, mappyTyped, 255), //
				mapper.mapFieldWithLimit(ClientInfo.SERIAL, mappyTyped, 24), //
				mapper.mapFieldWithLimit(ClientInfo.COMPUTER, mappyTyped, 255), //
				mapper.mapFieldWithLimit(ClientInfo.EXPIRATION, mappyTyped, 1) //
		);
	}
}
