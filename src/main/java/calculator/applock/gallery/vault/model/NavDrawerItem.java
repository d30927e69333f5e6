// One row of the navigation drawer: a title and an icon resource.
package calculator.applock.gallery.vault.model;

public class NavDrawerItem {

    private String title;
    private int img;

    public NavDrawerItem(String title, int img) {
        this.title = title;
        this.img = img;
    }

    public String getTitle() {
        return title;
    }

    public int getImg() {
        return img;
    }
}
