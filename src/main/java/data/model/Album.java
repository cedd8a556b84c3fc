/*
 * Serializable holder for a named album and its media items; the list starts empty rather than
 * null, and setItems stores the caller's list by reference, so later changes to it show through
 * getItems.
 */
package data.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Album implements Serializable {
    String name;
    String title;
    ArrayList<MediaItem> items = new ArrayList<>();

    public ArrayList<MediaItem> getItems() {
        return items;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return title + ", " + name;
    }
}
