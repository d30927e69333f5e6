package calculator.applock.gallery.vault.model;

import java.util.List;

// The more-apps answer of the app server, read by Gson: {"detail": [{"name", "packageName", "icon"}]}.
public class Detail {

    private List<App> detail;

    public List<App> getDetail() {
        return detail;
    }

    public static class App {
        private String name;
        private String packageName;
        private String icon;

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getIcon() {
            return icon;
        }
    }
}
