/*
 * A plain Serializable bean of text fields and one flag, with a getter and setter for each. Its
 * field names and types, together with serialVersionUID, make up the stored form of a cached
 * suggestion.
 */
package kk.commonutils;

import java.io.Serializable;

/** One suggestion from the suggestions server, cached on disk by NotificationStore. */
public class NotificationItem implements Serializable {

    /**
     * Fixed so that copies written earlier still deserialize after compatible changes to the
     * class; a new value makes older cached copies unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String description;
    private String link;
    private String imgPath;
    private boolean notification;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public boolean isNotification() {
        return notification;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }
}
