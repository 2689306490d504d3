package com.zentatec.main.core;

/**
 * A message, optionally referring to a POI.
 * 
 */
public class Message {

	/**
	 * The numeric fields default to zero, so a new message cannot be told apart from one with ID
	 * 0.
	 */
	public long messageID;
	public long poiID;
	public int messageType;
	public long userID;

	/** message text */
	public String messageText;

	/** message subject */
	public String subject;

	/** name of the referred POI */
	public String poiName;

	/** date the message was posted */
	public String postedDate;

	/* Location */
	public Coordinate point;
	
	public int[] layers;

	@Override
	public String toString() {
		// Subject, type, date, point and layers are left out of this text.
		return "message id: " + messageID + ", POI ID: " + poiID + ", POI Name: " + poiName + ", text: " + messageText + ", user id: "
				+ userID;
	}
}
