package net.fendanex.imagepicker.model;

// One media store entry offered by the picker.
public class ImageEntry {
    public long imageId;
    public String path;
    public boolean isVideo;

    public ImageEntry(long imageId, String path, boolean isVideo) {
        this.imageId = imageId;
        this.path = path;
        this.isVideo = isVideo;
    }
}
