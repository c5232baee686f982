/*
 * Keeps a registry that maps each notification name to a list of registrations, each pairing a
 * sender filter with a weak reference to an observer. addObserver appends registrations.
 * postNotification looks up the name, copies the list under the lock and calls each live observer
 * outside the lock, newest registration first. Registrations whose observer has been garbage
 * collected are pruned whenever a lookup, post or removal walks a list, and lookups and removals
 * also drop lists left empty. Every read or change of the map happens while synchronized on this
 * center.
 */
package com.ralmelix.notification;

import app.annotation.NonNull;
import com.jalnedor.common.Foundation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class NotificationCenter {
	
	/**
	 * Receives notifications posted through the NotificationCenter, which lets
	 * components of the application communicate with each other in a pub-sub manner.
	 */
	public interface Observer {
		void onNotification(Notification notice);
	}

	/**
	 * A null sender matches posts from any sender. The weak reference alone does not keep the
	 * observer reachable.
	 */
	private static class Registration {
		public Object sender;
		public WeakReference<Observer> observerRef;
	}


	protected static final Logger log = Foundation.LOG;

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile NotificationCenter instance;
	public static NotificationCenter getInstance() {
		if (instance == null) {
			synchronized (NotificationCenter.class) {
				if (instance == null) {
					instance = new NotificationCenter();
				}
			}
		}
		return instance;
	}

	/**
	 * HashMap accepts a null key, so addObserver with a null name files the registration under
	 * null. Every list stored here is an ArrayList, which the clone in postNotification relies on.
	 */
	private Map<String, List<Registration>> observers = new HashMap<String, List<Registration>>();


	// -----------------------
	// Notification Observers
	// -----------------------
	private void logStaleReference(String name, Registration reg) {
		// The guard skips building the message string when debug logging is off.
		if (log.isDebugEnabled()) {
			log.debug("Notification Center Warning: Remove weak reference: {\n" + name + ", " + reg.sender + "\n}");
		}
	}



	/**
	 * Callers hold the lock. The loop walks backwards so that removing a stale entry does not
	 * shift entries not yet visited. Observer and sender are both compared by identity, and the
	 * search stops at the first match.
	 */
	private Registration findRegistration(Observer observer, String name, Object sender) {
		Registration ret = null;
		List<Registration> registrations = observers.get(name);
		if (registrations != null) {
			int index = registrations.size();
			while(index-- > 0) {
				Registration reg = registrations.get(index);
				if(reg.observerRef.get() == null) {
					registrations.remove(index);
					logStaleReference(name, reg);
				} else if(reg.observerRef.get() == observer && reg.sender == sender) {
					ret = reg;
					break;
				}
			}

			// Removing the emptied list keeps names with no observers out of the map. addObserver
			// creates a new list when one is needed.
			if (registrations.isEmpty()) {
				observers.remove(name);
			}
		}
		return ret;
	}


	public synchronized void addObserver(@NonNull Observer observer, String name, Object sender) {
		// Registering the same observer, name and sender again adds nothing; it only replaces the
		// weak reference with a new one to the same observer.
		Registration reg = findRegistration(observer, name, sender);
		if (reg != null) {
			reg.observerRef = new WeakReference<Observer>(observer);
		} else {
			List<Registration> list = observers.get(name);
			if (list == null) {
				list = new ArrayList<Registration>();
				observers.put(name, list);
			}
			reg = new Registration();
			reg.sender = sender;
			reg.observerRef = new WeakReference<Observer>(observer);
			list.add(reg);
		}
	}



	/**
	 * The lock is held only while copying the list, so observers can add or remove registrations
	 * from inside onNotification without a ConcurrentModificationException.
	 */
	public void postNotification(Notification notice) {
		log.trace("postNotification({})", notice);
		List<Registration> list;
		List<Registration> copy;
		synchronized (this) {
			list = observers.get(notice.getName());
			if (list == null) {
				return;
			}
			// Clone to prevent ConcurrentModificationException
			@SuppressWarnings("unchecked")
			List<Registration> cloned = (List<Registration>)((ArrayList<Registration>)list).clone();
			copy = cloned;
		}

		// Iterating from the end delivers to the most recently added registrations first.
		int index = copy.size();
		while(index-- > 0) {
			Registration reg = copy.get(index);
			if(reg.observerRef.get() == null) {
				synchronized (this) {
					// The stale entry is removed from the live list, not from the copy being
					// iterated.
					list.remove(reg);
				}
				logStaleReference(notice.getName(), reg);
				continue;
			}
			// For example, a registration with sender A is skipped when the notice's object is B,
			// even if A equals B, because the check uses identity.
			if(reg.sender == null || notice.getObject() == reg.sender) { // Null sender means any sender
				Observer observer = reg.observerRef.get();
				// An exception from one observer is logged and does not stop delivery to the
				// remaining observers.
				try {
					observer.onNotification(notice);
				} catch(Exception ex) {
					log.error("Error while handling notification", ex);
				}
			}
		}
	}



	public void postNotification(String name, Object sender) {
		postNotification(name, sender, null);
	}

	public void postNotification(String name, Object sender, Map<?,?> userInfo) {
		postNotification(new Notification(name, sender, userInfo));
	}



	/**
	 * With a null sender, this removes every registration of the observer in the list. With a
	 * sender, it removes only the newest match and stops. Callers must drop the list from the map
	 * if it ends up empty.
	 */
	private void removeFromList(String name, List<Registration> list, Observer observer, Object sender) {
		int index = list.size();
		while(index-- > 0) {
			Registration reg = list.get(index);
			if (reg.observerRef.get() == null) {
				list.remove(index);
				logStaleReference(name, reg);
			} else if(reg.observerRef.get() == observer && (sender == null || reg.sender == sender)) {
				list.remove(index);
				if (sender != null) {
					break;
				}
			}
		}
	}

	/**
	 * Removes the observer's registrations under every notification name.
	 */
	private void removeObserverFromAll(Observer observer, Object sender) {
		// Removing through the iterator lets empty lists be dropped during the walk without a
		// ConcurrentModificationException.
		Iterator<Map.Entry<String,List<Registration>>> it = observers.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, List<Registration>> entry = it.next();
			removeFromList(entry.getKey(), entry.getValue(), observer, sender);
			if(entry.getValue().isEmpty()) {
				it.remove();
			}
		}
	}


	public synchronized void removeObserver(Observer observer) {
		removeObserverFromAll(observer, null);
	}


	public synchronized void removeObserver(Observer observer, String name, Object sender) {
		// A null name means every name, while a non-null sender still narrows which registrations
		// are removed.
		if(name == null) {
			removeObserverFromAll(observer, sender);
			return;
		}

		List<Registration> list = observers.get(name);
		if(list != null) {
			removeFromList(name, list, observer, sender);

			if(list.isEmpty()) {
				observers.remove(name);
			}
		}
	}
}
