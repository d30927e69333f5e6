// A lock-screen theme, bundled (local) or from the server; read and written by Gson. Equal by name.
package calculator.applock.gallery.vault.model;

/**
 * Gson fills the fields by their names, so the JSON keys must be name, pic, packageName,
 * themeColor, apkURL, local and selected.
 */
public class Theme {

    private String name;
    private String pic;
    private String packageName;
    private String themeColor;
    private String apkURL;
    private boolean local;
    private boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPic() {
        return pic;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getThemeColor() {
        return themeColor;
    }

    public String getApkURL() {
        return apkURL;
    }

    public boolean isLocal() {
        return local;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Theme theme = (Theme) o;
        // Only names are compared, so a local and a server theme with the same name are equal, and
        // two themes with null names are equal too.
        return name != null ? name.equals(theme.name) : theme.name == null;
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, matching equals, and gives 0 for a null name, so themes that are
        // equal share a hash in sets and maps.
        return name != null ? name.hashCode() : 0;
    }
}
