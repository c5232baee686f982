/*
 * Maps ProductInfo records into the "service" table of the store obtained from the ArchiveSettings
 * component. The store is looked up on the first getSchema call and then reused. Subclasses call
 * addLoaders first and then add their own columns to the table that addLoaders leaves in
 * serviceInfo.
 */
package com.ralmelix.livemark.home.admin;

import com.ralmelix.livemark.service.ProductInfo;
import com.store.entity.DynamicType;
import com.store.entity.Entity;
import com.framework.entity.persistence.PersistenceMapper;
import com.app.entity.persistence.mapping.FieldMapping;
import com.b.store.h2.ArchiveSettings;
import com.b.store.h2.DataStore;
import java.util.Collections;
import java.util.Set;

public class GenericService <D extends ProductInfo> extends AbstractDataManager<D> {

	public static final String SERVICE_NAME = "service";
	/**
	 * Null until addLoaders has run. Subclasses read it only after calling super.addLoaders.
	 */
	protected DataStore.Table serviceInfo ;

	public static Class<ArchiveSettings> archiveClass() {
		return ArchiveSettings.class;
	}

	private DataStore store;

	@Override
	protected DataStore getSchema() {
		if (store == null) {
			// The component lookup happens once, and later calls return the cached store.
			store = requireComponent(archiveClass());
		}
		return store;
	}

	@Override
	public D createNew() {
		// The cast is unchecked, so a subclass with a narrower D overrides this method, as
		// TimeQuotaService does to return SecuritySettings.
		return (D) new ProductInfo();
	}

	@Override
	protected Class<? extends Entity> entityClass() {
		return ProductInfo.class;
	}

	@Override
	public void addLoaders(DynamicType type, Set<FieldMapping> columns) {
		final PersistenceMapper persistenceMapper = getEntityStore();
		serviceInfo = getSchema().getOrCreateTable(SERVICE_NAME);
		// The third argument is each column's limit, for example 4 for the product, 255 for the
		// account and 6 for the install locale.
		Collections.addAll(columns,
				persistenceMapper.mapFieldWithLimit (ProductInfo.PRODUCT, serviceInfo, 4),
				persistenceMapper.mapField(ProductInfo.VERSION, serviceInfo),
				persistenceMapper.mapFieldWithLimit (ProductInfo.ACCOUNT, serviceInfo, 255),
				persistenceMapper.mapFieldWithLimit (ProductInfo.INSTALL_DATE, serviceInfo, 1),
				persistenceMapper.mapFieldWithLimit (ProductInfo.INSTALL_LOCALE, serviceInfo, 6),
				persistenceMapper.mapFieldWithLimit (ProductInfo.SERVICE, serviceInfo, 1),
				persistenceMapper.mapField(ProductInfo.DISABLED, serviceInfo)
		);
	}
}
