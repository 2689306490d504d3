package com.zentatec.main.util;

import java.util.Timer;

/**
 * TimerUtil provides the timer utility class
 */
public class TimerUtil {

	/**
	 * Private constructor, cannot be instantiated from outside.
	 */
	private TimerUtil() {

	}

	/** The timer */
	private static Timer			timer;
	/** The timer lock */
	private static final Object	timerLock	= new Object();

	/**
	 * Return the timer
	 * 
	 * @return the timer
	 */
	public static Timer getTimer() {
		// The lock ensures concurrent first calls share one lazily created Timer instead of each
		// creating its own.
		synchronized (timerLock) {
			if (timer == null) {
				timer = new Timer();
			}
			return timer;
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		synchronized (timerLock) {
			// Reads timer under the same lock as its creation.
			return "com.navigon.mn.util.TimerUtil[timer=" + timer + ", timerLock=" + timerLock + "]";
		}
	}
}
