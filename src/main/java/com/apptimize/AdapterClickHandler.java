/*
 * Intercepts calls on adapter views and hands matching views to an AdapterViewTracker. When
 * `invoke` receives an AdapterView, it looks up that view's node in the tracker's `viewNodes`
 * registry. An AdapterViewNode is bound to the view at once, and an AdapterViewUpdateTask is then
 * posted to the tracker's scheduler. A missing node or a node of another kind only produces a log
 * entry built from the `strings` table.
 */
package com.apptimize;

import android.widget.AdapterView;

import java.lang.reflect.Method;

class AdapterClickHandler extends MethodHook {

	/**
	 * Shared tracker that supplies the node registry, the `bind` step and the scheduler used by
	 * `invoke`.
	 */
	final AdapterViewTracker tracker;
	private static final String[] strings;

	// Decodes the string table.
	static {
		String[] table = new String[2];
		String[] target = table;
		int slot = 0;
		String encoded = "";
		int step = -1;
		// Each pass reads `encoded`, stores the result at `slot`, then moves on: step -1 fills
		// slot 0, and step 0 fills slot 1 and publishes the table to `strings`.
		decode: while (true) {
			int currentStep = step;
			char[] chars = encoded.toCharArray();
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
						// The key cycles through five values chosen by the character position
						// modulo 5.
						switch (pos % 5) {
							case 0:
								key = 1;
								break;
							case 1:
								key = 38;
								break;
							case 2:
								key = 55;
								break;
							case 3:
								key = 35;
								break;
							default:
								key = 3;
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
					String decoded = new String(buffer).intern();
					switch (currentStep) {
						case 0:
							target[slot] = decoded;
							strings = table;
							break decode;
						default:
							target[slot] = decoded;
							target = table;
							slot = 1;
							encoded = "";
							step = 0;
							continue decode;
					}
				}
				done = 0;
			}
		}
	}

	AdapterClickHandler(AdapterViewTracker tracker) {
		this.tracker = tracker;
	}

	@Override
	public void invoke(Method method, Object target, Object[] args) {
		// Targets that are not AdapterViews are ignored without logging.
		if (target instanceof AdapterView) {
			AdapterView adapterView = (AdapterView) target;
			ViewNode viewNode = this.tracker.viewNodes.find(adapterView);
			// No node is registered for this view, so nothing is bound or scheduled; only a debug
			// entry is written.
			if (viewNode == null) {
				Log2.debug(AdapterViewTracker.TAG, strings[1] + adapterView);
			} else if (viewNode instanceof AdapterViewNode) {
				AdapterViewNode adapterViewNode = (AdapterViewNode) viewNode;
				// Binding runs right away on the hook's calling thread, while the update itself is
				// deferred to the tracker's scheduler.
				this.tracker.bind(adapterView, adapterViewNode);
				this.tracker.scheduler.post(new AdapterViewUpdateTask(this, adapterViewNode));
			} else {
				// A node exists but is not an AdapterViewNode; the format in `strings[0]` receives
				// the node and then the view.
				Log2.error(AdapterViewTracker.TAG, String.format(strings[0], viewNode, adapterView));
			}
		}
	}
}
