/*
 * Controller that, on create, gets one child controller per view binding from the component
 * manager and keeps the children in insertion order. Each child gets an instance of its bound view
 * class unless it already has a view of that class. The container listens to every child's
 * property changes, so a concrete subclass must also implement PropertyChangeListener.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.exception.MessageException;
import com.ralmelix.ui2.BaseView;
import com.ralmelix.ui2.ViewController;
import com.b.component.ComponentManager;

import java.beans.PropertyChangeListener;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class ViewContainer<V extends TypedSettingsBase> extends ViewController<V> {

	private final Set<ViewController> controllers=new LinkedHashSet();

	@Override
	public void create(ComponentManager componentManager) {
		super.create(componentManager);
		createViews(componentManager);
	}

	private void createViews(ComponentManager componentManager) {
		for (ViewBinding vb:getViewBindings()) {
			ViewController cmp = (ViewController) componentManager.getOrInstantiate(vb.controllerClass).getComponent();
			try { 
				boolean boundViewExists=false;
				// Matching uses isAssignableFrom, so an existing view of a subclass also counts
				// and no second view is added.
				for (Object view:cmp.getViews())
					if (vb.viewClass.isAssignableFrom(view.getClass())) {
						boundViewExists=true;
						break;
					}
				if (!boundViewExists) cmp.addView((BaseView) vb.viewClass.newInstance());
			}
			catch (Exception ex) {throw new MessageException("Error while instantiating view for "+cmp,ex);}
			// A controller bound twice is kept only once in the set.
			controllers.add(cmp);
			cmp.addPropertyChangeListener((PropertyChangeListener) this);
		}
	}

	protected static class ViewBinding<SC extends ViewController, SV extends BaseView> {
		final Class<SC> controllerClass;
		final Class<SV> viewClass;

		public ViewBinding(Class<? extends ViewController> controllerClass,
				Class<SV> viewClass) {
			this.controllerClass=(Class<SC>) controllerClass;
			this.viewClass=viewClass;
		}

		public Class<SC> getControllerClass() {
			return controllerClass;
		}
	}

	protected abstract List<ViewBinding> getViewBindings();

	public Set<ViewController> getControllers() {
		return controllers;
	}
}
