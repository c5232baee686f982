/*
 * Base controller that owns a set of views and drives them through the component lifecycle of
 * MessageSession. addView initializes each view with this controller, which makes the view a
 * listener on changeSupport. start loads data and shows every view, stop hides them, and destroy
 * disposes their windows. Busy state, warnings, alerts and errors are forwarded to the views,
 * usually to the one that getActiveView picks. Values passed to notifyListeners reach every
 * registered Exchangeable, the controller itself included from create onward.
 */
package com.ralmelix.ui2;

import com.ralmelix.ui.AbstractTransactionClient;
import com.ralmelix.exception.MessageException;
import com.ralmelix.protocol.error.ErrorMessage;
import com.b.component.ComponentManager;
import com.garvivel.console.ConsoleResources;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public abstract class ViewController<V extends BaseView> extends MessageSession implements PropertyChangeListener, Exchangeable {
    /**
     * The controller is the event source, which is what BaseView.propertyChange compares against
     * before handling an event.
     */
    protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    /**
     * A HashSet: a view added twice is kept once, and the iteration order, which getActiveView
     * depends on, is unspecified.
     */
    protected final Collection<V> views = new HashSet<>(1);
    private String controllerName;
    /**
     * Guarded by its own monitor in addListener, removeListener and notifyListeners.
     */
    private final List<Exchangeable> listeners = new ArrayList<>(2);

    @Override
    public void create(ComponentManager manager) {
        super.create(manager);
        controllerName = this.getClass().getName();
        addListener(this);
    }

    /**
     * init runs before the view is stored, so the view's layout is built while it is not yet in
     * the set.
     */
    public void addView(V view) {
        view.init(this);
        views.add(view);
    }

    /**
     * The first view is taken, then any later view that is showing replaces it. The result is the
     * last showing view in set order, or the first view if none is showing. With no views, the
     * result is null (the assert fires only when assertions are enabled).
     */
    public V getActiveView() {
        BaseView chosen = null;
        for (BaseView view : getViews()) {
            if (chosen == null) {
                chosen = view;
            } else if (view.isShowing()) {
                chosen = view;
            }
        }
        assert chosen != null : "No views has been registered to " + this + ". This may be just a side effect of a previous fatal error, or make sure addView() has been called";
        //noinspection unchecked
        return (V) chosen;
    }

    public boolean hasViews() {
        return !views.isEmpty();
    }

    /**
     * Each modal dialog view blocks this loop until it closes, and that view's windowOpened
     * listener calls start on the controller's state.
     */
    @Override
    public synchronized void start() {
        super.start();
        // refresh loads the data before any view is shown. A modal dialog view blocks in
        // setVisible(true) until it closes, so later views wait.
        refresh();
        for (BaseView view : views) {
            view.setVisible(true);
        }
    }

    /**
     * Views are hidden before the superclass stops the component.
     */
    @Override
    public synchronized boolean stop() {
        for (BaseView view : views) {
            view.setVisible(false);
        }
        return super.stop();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * PropertyChangeSupport skips the event when old and new are equal and non-null, so callers
     * that must always notify pass null or differing values.
     */
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    public void showWarning(String title, String message) {
        for (BaseView view : views) {
            view.showWarning(title, message);
        }
    }

    /**
     * A null message shows nothing. Otherwise the message is formatted with the exception's
     * arguments and shown by every view, under the warning title.
     */
    public void showException(MessageException exception) {
        String errorMessage = exception.getMessage();
        if (errorMessage != null) {
            String errorTitle = BaseView.messages.getString("dialog.title.warning");
            errorMessage = BaseView.messages.getFormattedString(errorMessage, exception.getArguments());
            for (BaseView view : views) {
                view.showMessage(errorTitle, errorMessage, exception.getArguments());
            }
        }
    }

    public void alert(String title, String message) {
        for (BaseView view : views) {
            view.alert(title, message);
        }
    }

    /**
     * Buttons are labeled continue and cancel; the question goes only to the active view, which
     * returns false while hidden.
     */
    public boolean askConfirm(String title, String question) {
        return confirmAndFire(title, question, ConsoleResources.resources.getString("general.cancel"));
    }

    public boolean confirmAndFire(String title, String question, String cancelMessage) {
        return askConfirmWithButtons(title, question, ConsoleResources.resources.getString("general.continue"), cancelMessage);
    }

    public boolean askConfirmWithButtons(String title, String question, String ok, String cancel) {
        return getActiveView().confirm(title, question, ok, cancel);
    }

    public boolean addListener(Exchangeable listener) {
        synchronized (listeners) {
            return listeners.add(listener);
        }
    }

    public boolean removeListener(Exchangeable listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    @Override
    public void exchange(Object value, SaveCallback client) {
        log.debug("{} received {}", this, value);
    }

    /**
     * The listeners are copied under the lock and called outside it, so a listener can add or
     * remove listeners during delivery without a ConcurrentModificationException.
     */
    public void notifyListeners(Object value) {
        List<Exchangeable> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (Exchangeable listener : copy) {
            listener.exchange(value, this);
        }
    }

    @Override
    public void destroy() {
        removeListener(this); // MessageSession that is listener as well
        // getOrCreateWindow gives every view a window to dispose.
        // A copy: closing a window may stop the controller and change the views.
        for (V view : new ArrayList<>(getViews())) {
            view.getOrCreateWindow().dispose();
        }
        views.clear();
        super.destroy();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if (log.isWarnEnabled()) {
            log.warn("Unhandled property change " + event.getPropertyName() + " from " + event.getSource());
        }
    }

    /**
     * Views update only when the superclass reports that the busy state actually changed; endBusy
     * mirrors this with resetState.
     */
    @Override
    public boolean beginBusy(String busyName) {
        boolean isChanged = super.beginBusy(busyName);
        if (isChanged) {
            for (BaseView view : views) {
                view.changeState(busyName);
            }
        }
        return isChanged;
    }

    @Override
    public boolean endBusy() {
        boolean isChanged = super.endBusy();
        if (isChanged) {
            for (BaseView view : views) {
                view.resetState();
            }
        }
        return isChanged;
    }

    /**
     * Calls super.handleError, not this class's override, so the active view shows only the titled
     * error box and not a second settings error.
     */
    public void reportError(String title, String message) {
        super.handleError(title + ": " + message);
        if (hasViews()) {
            getActiveView().showErrorMessage(title, message);
        }
    }

    public Window getWindow() {
        return getActiveView().getOwnerWindow();
    }

    @Override
    public void handleError(String s) {
        super.handleError(s);
        if (hasViews()) {
            getActiveView().showError(s);
        }
    }

    @Override
    public void onMessage(AbstractTransactionClient from, int length, int sequenceNumber, int version, ErrorMessage message) {
        // -2 marks a feature that is not available
        if (message.code == -2) {
            showFeatureUnavailable();
        } else {
            super.onMessage(from, length, sequenceNumber, version, message);
        }
    }

    /**
     * Each view is disabled and reported separately through handleError, which shows every message
     * on the active view: with two views, two errors appear.
     */
    protected void showFeatureUnavailable() {
        for (BaseView view : views) {
            view.setEnabled(false);
            handleError(messages.getFormattedString("feature.unavailable", view.getTitle()));
        }
    }

    public String getControllerName() {
        return controllerName;
    }

    public void removeView(V view) {
        views.remove(view);
    }

    public Collection<V> getViews() {
        return views;
    }

}
