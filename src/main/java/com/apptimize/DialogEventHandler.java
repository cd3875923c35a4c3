/*
 * Runs when a hooked dialog method fires and passes the event to the listeners registered on the
 * owning DialogTracker. Each listener receives a new InvocationEvent that wraps the dialog, with a
 * null second argument. A target that is not a Dialog is logged as an error using `warningFormat`,
 * and no listener is told. When `BindingListener.enabled` is set, only the first listener is
 * notified.
 */
package com.apptimize;

import android.app.Dialog;

import java.lang.reflect.Method;
import java.util.Iterator;

class DialogEventHandler extends MethodHook {
	private static final String warningFormat;
	/**
	 * Tracker whose `listeners` collection is iterated on every invocation.
	 */
	final DialogTracker owner;

	DialogEventHandler(DialogTracker dialogTracker) {
		this.owner = dialogTracker;
	}

	// Decodes the warning format.
	static {
		char[] chars = "".toCharArray();
		int length = chars.length;
		int pos = 0;
		int end = length;
		char[] buffer = chars;
		int done;
		if (length == 1) {
			done = 0;
		} else {
			done = 1;
		}
		while (true) {
			if (done == 0) {
				char[] work = buffer;
				int at = pos;
				while (true) {
					char ch = work[at];
					int key;
					switch (pos % 5) {
						case 0:
							key = 122;
							break;
						case 1:
							key = 96;
							break;
						case 2:
							key = 24;
							break;
						case 3:
							key = 85;
							break;
						default:
							key = 90;
							break;
					}
					work[at] = (char) (ch ^ key);
					pos++;
					if (end != 0) {
						break;
					}
					work = buffer;
					at = end;
				}
				done = 1;
				continue;
			}
			if (end <= pos) {
				warningFormat = new String(buffer).intern();
				break;
			}
			done = 0;
		}
	}

	@Override
	public void invoke(Method method, Object target, Object[] args) {
		// The flag is read once before the loop, so a change during iteration does not affect this
		// call.
		boolean stopAfterFirst = BindingListener.enabled;
		if (!(target instanceof Dialog)) {
			Log2.error(DialogTracker.TAG, String.format(warningFormat, target));
			return;
		}
		// With no registered listeners the loop returns immediately and the call has no effect.
		Iterator<DialogEventListener> it = this.owner.listeners.iterator();
		while (true) {
			if (!it.hasNext()) {
				return;
			}
			it.next().onEvent(new InvocationEvent(target, null));
			if (stopAfterFirst) {
				return;
			}
		}
	}
}
