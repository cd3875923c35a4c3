/*
 * Maps each ConfigMode ordinal to a fixed case number from 1 to 3, once when the class loads.
 */
package com.apptimize;

/**
 * Helper class to handle Enum switches.
 */
class SwitchMapHolder {
	/**
	 * Slots for modes that are not set below stay 0.
	 */
	static final int[] switchMap = new int[ConfigMode.values().length];

	static {
		// A constant missing at run time is ignored.
		try {
			switchMap[ConfigMode.FIRST.ordinal()] = 1;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			switchMap[ConfigMode.SECOND.ordinal()] = 2;
		} catch (NoSuchFieldError ignored) {
		}
		try {
			switchMap[ConfigMode.THIRD.ordinal()] = 3;
		} catch (NoSuchFieldError ignored) {
		}
	}
}
