package product.clicklabs.bistrocustomerapp.config;

public class ConfigNew {
    public enum AppMode {
        DEV, TEST, LIVE,
    }

    static String GCM_PROJECT_NUMBER="";
    static String BASE_URL="";
    static String FLURRY_KEY="";
    static AppMode appMode = AppMode.LIVE;

    public static String getBaseURL() {
        init(appMode);
        return BASE_URL;
    }

    /** The chart service that draws the coupons' QR codes; a setting may point the app at another. */
    public static String getChartURL() {
        return System.getProperty("bistro.chart_url", "https://chart.googleapis.com/chart");
    }

    public static String getFlurryKey() {
        init(appMode);
        return FLURRY_KEY;
    }

    public static String getGCMProjectNumber() {
        init(appMode);
        return GCM_PROJECT_NUMBER;
    }

    public static void init(AppMode appMode) {

        switch (appMode) {
            case DEV:
                BASE_URL = "http://api.service.example:1030";
                FLURRY_KEY = "";
                GCM_PROJECT_NUMBER = "";
                break;

            case TEST:
                BASE_URL = "http://api.service.example:1030";
                FLURRY_KEY = "";
                GCM_PROJECT_NUMBER = "";
                break;

            case LIVE:
                BASE_URL = "http://api.service.example:1029";
                FLURRY_KEY = "flurry key for live mode";
                break;

            default:
                break;

        }
        // A setting may point the app at another server, such as the stand-in in stubs/.
        BASE_URL = System.getProperty("bistro.base_url", BASE_URL);

    }
}
