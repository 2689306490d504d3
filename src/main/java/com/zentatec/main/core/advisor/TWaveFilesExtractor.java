/*
 * Splits a description into bracketed entries: process stores it and counts its '[' characters,
 * and At returns the text of one entry. process must run before At or Count.
 */
package com.zentatec.main.core.advisor;

public final class TWaveFilesExtractor
{
	private String iWaveFileDescription;
	private int iEntries;

	/**
	 * Skips anIndex opening brackets after position 0, then takes text up to the next ']', so the
	 * description is expected to start with '['. For "[a][b]", At(1) finds '[' at 3 and ']' at 5
	 * and returns "b".
	 */
	public final String At(int anIndex)
	{
		int pos1 = 0, pos2 = 0;
		for (int i = 0; i < anIndex; i++)
		{
			pos1 = iWaveFileDescription.indexOf('[', pos1 + 1);
		}
		pos2 = iWaveFileDescription.indexOf(']', pos1);
		return iWaveFileDescription.substring(pos1 + 1, pos2);
	}

	public final int Count()
	{
		return iEntries;
	}

	public final void process(String aWaveFileDescription)
	{
		int counter = 0;
		iWaveFileDescription = aWaveFileDescription;
		int len = iWaveFileDescription.length();
		for (int i = 0; i < len; i++)
			if (iWaveFileDescription.charAt(i) == '[')
				counter++;
		iEntries = counter;
	}
}
