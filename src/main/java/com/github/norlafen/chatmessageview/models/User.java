package com.github.norlafen.chatmessageview.models;

import android.graphics.Bitmap;

/**
 * User.java
 * User Model class.
 * User name, id and icon are represented.
 */
public class User {

    private int mId;
    private String mName;
    private Bitmap mIcon;
    private String author;
    private String userId;
    private boolean me;
    /**
     * Constructor to make a User object
     *
     * @param id   User ID
     * @param name User name
     * @param icon User icon
     */
    public User(int id, String name, Bitmap icon, String author) {
        // This constructor leaves userId null and me false.
        mId = id;
        mName = name;
        mIcon = icon;
        this.author = author;
    }

    public User(String author, boolean me) {
        this.author = author;
        this.me = me;
        // The name is a fixed label chosen by me, not taken from author.
        mName = me ? "me" : "you";
        // userId is the text after the last ':', e.g. "a:b:42" gives "42". Without ':' it is the
        // whole author. A null author throws here.
        String[] authors = author.split(":");
        // split drops trailing empty strings, so an author made only of colons gives an empty
        // array and a null userId.
        userId = authors.length > 0 ? authors[authors.length - 1] : null;
    }

    /**
     * User ID
     *
     * @return ID
     */
    public int getId() {
        return mId;
    }

    /**
     * Set User ID
     *
     * @param id
     */
    public void setId(int id) {
        mId = id;
    }

    /**
     * User name
     *
     * @return User name
     */
    public String getName() {
        return mName;
    }

    /**
     * Set User Name
     *
     * @param name
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * User icon
     *
     * @return Bitmap of user icon
     */
    public Bitmap getIcon() {
        return mIcon;
    }

    /**
     * Set User icon
     *
     * @param icon
     */
    public void setIcon(Bitmap icon) {
        mIcon = icon;
    }

    public String getAuthor() {
        return author;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isMe () {
        return me;
    }
}
