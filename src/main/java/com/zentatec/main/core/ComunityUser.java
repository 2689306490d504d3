package com.zentatec.main.core;

import javax.microedition.lcdui.Image;

/**
 * Comunity user class
 *
 */
public class ComunityUser {

    /**
     * the user ID
     */
    public long userID;

    /**
     * the username
     */
    public String username;

    /**
     * the user first name
     */
    public String firstName;

    /**
     * the user last name
     */
    public String lastName;

    /**
     * the user phone
     */
    public String phone;

    /**
     * the user email
     */
    public String email;

    /**
     * the user gender
     */
    public String gender;

    /**
     * the user birthday
     */
    public String birthday;

    /**
     * the last POI ID
     */
    public long lastPoiID;

    /**
     * the last POI name
     */
    public String lastPoiName;

    /**
     * the user image
     */
    public Image image;

    /**
     * the last message date
     */
    public String lastMessageDate;

    /**
     * is current user
     */
    public int isCurrentUser;

    /**
     * the current user's friends
     */
    public ComunityUser[] friends;

}
