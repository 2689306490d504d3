package com.zentatec.main.core;

/**
 * Comment class
 *
 */
public class Comment {

    /**
     *  the user ID
     */
    public long userID;

    /**
     *  the date when the comment was created
     */
    public long date;

    /**
     *  the comment text
     */
    public String text;

    /**
     *  the comment subject
     */
    public String subject;

    /**
     * @param userID The user ID
     * @param date The date when the comment was created
     * @param text The comment text
     * @param subject The comment subject
     */
    public Comment(final long userID, final long date, final String text, final String subject) {
        // Values are stored as given, without checks for null text or subject.
        this.userID = userID;
        this.date = date;
        this.text = text;
        this.subject = subject;
    }

    @Override
    public String toString() {
        return null;
    }

}
