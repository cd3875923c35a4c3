/*
 * Writes one verbose log entry when run, using `strings[1]` as the tag and `strings[0]` as the
 * message. Both are filled once by the static initializer during class loading. The class also
 * holds a public static flag, `enabled`, which starts false and is not read by `run`.
 */
package com.apptimize;

public class LogFlushTask implements Task {

	private static final String[] strings;

	// Decodes the string table.
	static {
		String[] table = new String[2];
		String[] target = table;
		int slot = 0;
		String encoded = "";
		int step = -1;
		// Each pass reads `encoded` and stores the result at `slot`. Step -1 fills slot 0, then
		// step 0 fills slot 1 and publishes the table.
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
								key = 121;
								break;
							case 1:
								key = 124;
								break;
							case 2:
								key = 81;
								break;
							case 3:
								key = 56;
								break;
							default:
								key = 50;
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

	@Override
	public void run() {
		// The log call is the task's only effect.
		Log2.verbose(strings[1], strings[0]);
	}

	/**
	 * Public and mutable, so any code may change it at runtime.
	 */
	public static boolean enabled = false;

}
