/*
 * Plain entity for one announcement. The constructor sets all five fields, and AnnouncementDao
 * uses the getters and setters to bind and read the table's columns. The id is a boxed Long so it
 * can be null before the row is inserted.
 */
package com.eltedex.rtpi.model;

import java.io.Serializable;

/**
 * Entity mapped to table ANNOUNCEMENT by AnnouncementDao. Serializable, since lists of them are
 * passed in fragment arguments.
 */
public class Announcement implements Serializable {

    private Long id;
    private String linkTitle;
    private String text;
    /**
     * Deleted and read are local flags; a later fetch keeps them while it takes new text from the
     * portal.
     */
    private boolean deleted;
    private boolean read;

    public Announcement(Long id, String linkTitle, String text, boolean deleted, boolean read) {
        this.id = id;
        this.linkTitle = linkTitle;
        this.text = text;
        this.deleted = deleted;
        this.read = read;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

}
