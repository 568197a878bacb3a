/*
 * Constants shared across the app: template ids, beacon type codes, intent extra keys, image and
 * icon sizes, scan and timeout periods, cache file names, links and name patterns. Every member is
 * static and read directly, and the fields not marked final can be reassigned at run time.
 */
package it.madein.beaconattitude.app;

public class AppConstant {

    public static boolean isTest = true;

    public static String DEFAULT_TITLE = "beaconattitude";

    public static final int PASSWORD_LENGTH = 4;


    //id of templates
    public static final int TYPE_TEMPLATE1 = 1;

    public static final int TYPE_TEMPLATE2 = 2;

    public static final int TYPE_TEMPLATE3 = 3;

    /** Types of beacon devices. */
    public static final int TYPE_IBEACON = 0;
    public static final int TYPE_EDDYSTONE_URL = 1;
    public static final int TYPE_EDDYSTONE_UID = 2;
    public static final int TYPE_EDDYSTONE_TLM = 3;
    public static final int TYPE_CUSTOM = 0;

    public static final String EK_FROM_NOTIFICATION = "EK_FROM_NOTIFICATION";
    public static final String EK_EDDYSTONE_URL = "EK_EDDYSTONE_URL";

    public static final String EK_EDDYSTONE_TITLE = "EK_EDDYSTONE_TITLE";


    public static final String GOOGLE_DOC = "https://docs.google.com/viewer?url=";



    public static final int IMAGE_WIDTH = 1024;

    public static final int MARKER_SIZE = 512;

    public static final int NOTI_ICON_SIZE = 120;



    /**
     * Computed in int arithmetic and then widened to long: 1000 * 60 * 5 = 300000 ms, far below
     * the int limit.
     */
    public static final long BEACON_ELAPSED_TIME = 1000 * 60 * 5;  // 5 minutes


    public static final int BEACON_TIMEOUT = 60 * 1000; // Milliseconds
    public static final int BEACON_GUIDE_TIME = 1500;// Milliseconds
    public static final int SCAN_DURATION = 2000;// Milliseconds
    /**
     * 1000 * 15 = 15000 ms between notification scans.
     */
    public static final int SCAN_NOTIFICATION_PERIOD = 1000 * 15;// Milliseconds
    /**
     * 1000 * 2 + 500 = 2500 ms.
     */
    public static final int SCAN_HOME_PERIOD = 1000 * 2 + 500;// Milliseconds

    public static final int SPLASH_TIME = 2;


    //cache image directory path
    public static final String CACHE_IMAGE_DIRECTORY = "/beaconattitude/cache/";

    /**
     * Both names start with a slash, so they are meant to be appended to a directory path.
     */
    public static final String IMAGE_NAME = "/image.png";
    public static final String FAVICON_NAME = "/favicon.png";


    public static String ABOUT_LINK= "http://product.example/about";
    public static String ATTITUDE_HELP_LINK= "http://product.example/help";
    /**
     * The lazy .*? skips any leading text, and group 1 captures "://" followed by a fixed host and
     * path, then any four characters and two digits. The next two patterns also require a trailing
     * slash.
     */
    public static String ATTITUDE_NAME_PATTERN1= ".*?(:\\/\\/uuid\\.it\\/....[0-9][0-9])";
    public static String ATTITUDE_NAME_PATTERN2= ".*?(:\\/\\/uuid\\.it\\/....[0-9][0-9]/)";
    public static String ATTITUDE_NAME_PATTERN3= ".*?(:\\/\\/uuid\\.it\\/....[0-9][0-9]/)";
}
