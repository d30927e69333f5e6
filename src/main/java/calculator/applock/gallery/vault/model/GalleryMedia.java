/*
 * Holds the metadata of one media item: id, title, MIME type, old and new path, size, move date,
 * duration and a selection flag. Both full constructors set every field but newPathUrl, which
 * stays null until setNewPathUrl is called. The shorter constructor also leaves duration at 0.
 * Equality rests on the id alone.
 */
package calculator.applock.gallery.vault.model;

public class GalleryMedia {

    private String title;
    private long duration;
    private long size;
    private long moveDate;
    private long id;
    private String mimeType;
    private String oldPathUrl;
    /**
     * A Boolean object rather than a boolean, so it is null after the no-argument constructor and
     * getSelected can then return null.
     */
    private Boolean isSelected;
    private String newPathUrl;

    public GalleryMedia(long id, String title, String mimeType, String oldPathUrl, long duration, long size, long moveDate, Boolean isSelected) {
        this.id = id;
        this.title = title;
        this.mimeType = mimeType;
        this.oldPathUrl = oldPathUrl;
        this.duration = duration;
        this.size = size;
        this.moveDate = moveDate;
        this.isSelected = isSelected;
    }

    /**
     * Same as the first constructor without duration, which keeps its default of 0.
     */
    public GalleryMedia(long id, String title, String mimeType, String oldPathUrl, long size, long moveDate, Boolean isSelected) {
        this.id = id;
        this.title = title;
        this.mimeType = mimeType;
        this.oldPathUrl = oldPathUrl;
        this.size = size;
        this.moveDate = moveDate;
        this.isSelected = isSelected;
    }

    /**
     * Leaves every long at 0 and every reference, including isSelected, at null.
     */
    public GalleryMedia() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getMoveDate() {
        return moveDate;
    }

    public void setMoveDate(long moveDate) {
        this.moveDate = moveDate;
    }

    public String getOldPathUrl() {
        return oldPathUrl;
    }

    public void setOldPathUrl(String oldPathUrl) {
        this.oldPathUrl = oldPathUrl;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    /**
     * Two items with the same id are equal even if their title, paths or selection differ; the
     * argument is cast to GalleryMedia before the ids are compared.
     */
    @Override
    public boolean equals(Object obj) {
        return (this.getId() == ((GalleryMedia) obj).getId());
    }

    public String getNewPathUrl() {
        return newPathUrl;
    }

    public void setNewPathUrl(String newPathUrl) {
        this.newPathUrl = newPathUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
