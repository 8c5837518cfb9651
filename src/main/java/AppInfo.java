/**
 * Holds fixed application constants in a class that cannot be instantiated: the version string,
 * the window title prefix, author and licence details, and the addresses for the version check,
 * update page and quick-start guide.
 */
public final class AppInfo {
    private AppInfo() {}

    public static final String APP_VERSION = "1.7.4";
    public static final String VERSION_CHECK_URL = "https://devsite.example/version.txt";
    public static final String UPDATE_PAGE_URL = "https://devsite.example";

    public static final String WINDOW_TITLE_PREFIX = "Kanban Board v";
    public static final String AUTHOR = "Jan Beispiel";
    public static final String SITE  = "https://devsite.example";
    public static final String LICENSE_URL = "https://creativecommons.org/licenses/by-nc-nd/4.0/deed.de";
    public static final String QUICKSTART_URL = "https://devsite.example/quickstart.html";
}
