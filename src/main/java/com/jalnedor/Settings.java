/*
 * Variant of Product that reports automatic start as disabled.
 */
package com.jalnedor;

import com.garvivel.product.Product;

public class Settings extends Product {

	@Override
	public boolean isAutoStartEnabled() {
		return false;
	}
	
}
