/*
 * Lets a type expose the single database column it is tied to.
 */
package com.b.store.h2;

public interface Columned {

	DataStore.Table.Column getColumn();

}
