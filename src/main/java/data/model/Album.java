package data.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Album implements Serializable {
    String code;
    String title;
    ArrayList<MediaItem> items = new ArrayList<>();

    public ArrayList<MediaItem> getItems() {
        return items;
    }

    public void setCode(String packageName) {
        this.code = packageName;
    }

    public void setItems(ArrayList<MediaItem> items) {
        this.items = items;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return title + ", " + code;
    }
}
