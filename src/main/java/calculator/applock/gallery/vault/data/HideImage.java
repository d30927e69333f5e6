// Database entity: an image moved into the vault; the id is its media store id.
package calculator.applock.gallery.vault.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class HideImage implements Serializable {

    @DatabaseField(columnName = "id", id = true)
    public int imageId;

    @DatabaseField(columnName = "orientation")
    public int orientation;

    @DatabaseField(columnName = "title")
    public String title;

    @DatabaseField(columnName = "displayName")
    public String displayName;

    @DatabaseField(columnName = "mimeType")
    public String mimeType;

    @DatabaseField(columnName = "oldPathUrl")
    public String oldPathUrl;

    @DatabaseField(columnName = "newPathUrl")
    public String newPathUrl;

    @DatabaseField(columnName = "size")
    public long size;

    @DatabaseField(columnName = "moveDate")
    public long moveDate;

    @DatabaseField(columnName = "parentDir")
    public String parentDir;

    public HideImage() {
    }

    public HideImage(long imageId, int orientation, String title, String displayName, String mimeType, String oldPathUrl, String newPathUrl, long size, long moveDate, String parentDir) {
        this.imageId = (int) imageId;
        this.orientation = orientation;
        this.title = title;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.oldPathUrl = oldPathUrl;
        this.newPathUrl = newPathUrl;
        this.size = size;
        this.moveDate = moveDate;
        this.parentDir = parentDir;
    }

    public int getId() {
        return imageId;
    }

    public String getOldPathUrl() {
        return oldPathUrl;
    }

    public String getNewPathUrl() {
        return newPathUrl;
    }

    public String getParentDir() {
        return parentDir;
    }
}
