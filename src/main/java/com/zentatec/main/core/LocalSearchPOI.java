/*
 * Plain data holder for a point of interest from a local search. It adds to Location an id, texts,
 * rating figures, a distance, contact details, image data, tags and a registration date, all held
 * in public fields that callers set and read directly.
 */
package com.zentatec.main.core;

import com.zentatec.main.util.LDAPDate;

import javax.microedition.lcdui.Image;

/**
 * Extends: Location
 */
public class LocalSearchPOI extends Location {

    public long poiID;

    public String longTitle;

    public String fullText;

    public int numberOfComments;

    public int ratingAverage;

    public int ratingCount;

    public int distance;

    public String largeImagePath;

    public Image smallImage;

    public String openingHours;

    public String phoneNumber;

    public String faxNumber;

    public String url;

    public String email;

    public String info1;

    public String info2;

    public boolean advertisment;

    public LDAPDate registrationDate;

    public String[] tags;


}
