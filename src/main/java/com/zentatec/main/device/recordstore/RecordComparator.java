package com.zentatec.main.device.recordstore;

public interface RecordComparator {
	/** The first record precedes the second in the sort order. */
	final static int PRECEDES = -1;

	/**
	 * Both records take the same sort position.
	 */
	final static int EQUIVALENT = 0;

	/**
	 * The first record follows the second.
	 */
	final static int FOLLOWS = 1;

	int compare(byte[] rec1, byte[] rec2);
}
