/*
 * Serializable record for one media file: an identifier, a display name, a full path, a thumbnail
 * path, a type string and a selection flag, read and written through plain getters and setters.
 */
package data.model;

import java.io.Serializable;

public class MediaItem implements Serializable {

    private String fileId;
    private String fileName;
    private boolean selected;
    /**
     * Starts as an empty string rather than null, so getType is non-null until setType is given
     * null.
     */
    private String type = "";
    private String filePath;
    private String thumbnailPath;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        // Shows only the file path, behind a fixed marker prefix.
        return "@@@@@@@@ "+ filePath;
    }
}
