/*
 * Converts a field value to its database value and back. IDENTITY returns its input unchanged both
 * ways, so toDatabase(5) gives 5.
 */
package com.app.entity.persistence.mapping;

public interface ValueConverter <M, D> {
	M fromDatabase(D val);
	D toDatabase(M val);

	final static ValueConverter IDENTITY = new ValueConverter() {
		@Override
		public Object fromDatabase(Object val) {
			return val;
		}

		@Override
		public Object toDatabase(Object val) {
			return val;
		}
	};
}
