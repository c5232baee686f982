/*
 * Starts, wires and stops a group of child controllers as one unit, taking the children from
 * getControllers. initChildren registers one shared listener on every child and waits on each
 * child as a SaveCallback, so each child must implement it. stop returns false at the first child
 * that refuses, and later children are not stopped.
 */
package com.ralmelix.settings.ui;

import com.ralmelix.ui2.AbstractExchange;
import com.ralmelix.ui2.SaveCallback;
import com.ralmelix.ui2.ViewController;

public abstract class ChildContainer<V extends TypedSettingsBase> extends ViewContainer<V> {

	/**
	 * Reduces every child's exchange to its callback and hands that to onReceived.
	 */
	private AbstractExchange childListener=new AbstractExchange() {
		@Override public void exchange(Object cmp, SaveCallback cb) {
			onReceived(cb);
		}
	};

	@Override
	public synchronized void start() {
		super.start();
		for (ViewController vc:getControllers())
			vc.start();
	}
	
	public void initChildren() {
		for (ViewController vc:getControllers()) {
			vc.addListener(childListener);
			waitFor((SaveCallback) vc);
		}
	}
	
	protected boolean beforeStop() {
		notifyListeners(null);
		return true;
	}
	
	@Override
	public synchronized boolean stop() {
		boolean status=beforeStop();
		for (ViewController child:getControllers()) {
			status = status && child.stop();
			if (!status) break;
		}
		return status;
	}
	
}
