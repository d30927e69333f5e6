// Database entity: a video moved into the vault; the id is its media store id.
package calculator.applock.gallery.vault.data;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class HideVideo implements Serializable {

    @DatabaseField(columnName = "id", id = true)
    public int imageId;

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

    public HideVideo() {
    }

    // The caller passes orientation 0, duration 0 and empty artist/album: those are not kept.
    public HideVideo(long imageId, int orientation, String title, String displayName, String mimeType, String oldPathUrl, String newPathUrl, long size, long moveDate, String parentDir, long duration, String artist, String album) {
        this.imageId = (int) imageId;
        this.title = title;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.oldPathUrl = oldPathUrl;
        this.newPathUrl = newPathUrl;
        this.size = size;
        this.moveDate = moveDate;
        this.parentDir = parentDir;
    }

    public String getNewPathUrl() {
        return newPathUrl;
    }

    public String getParentDir() {
        return parentDir;
    }
}
