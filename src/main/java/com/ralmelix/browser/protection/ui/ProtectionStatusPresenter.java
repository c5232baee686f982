/*
 * Looks up the ProductBase component once at creation and reports its edition's description as the
 * status; getStatus needs create to have run.
 */
package com.ralmelix.browser.protection.ui;

import com.ralmelix.ui2.ViewController;
import com.b.component.ComponentManager;
import com.garvivel.product.ProductBase;

public class ProtectionStatusPresenter extends ViewController<AboutPanel> {

	private ProductBase statusModel;

	@Override
	public void create(ComponentManager c) {
		super.create(c);
		statusModel = findComponent(ProductBase.class);
	}

	public String getStatus() {
		return statusModel.getEdition().describe();
	}
}
