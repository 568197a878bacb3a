package it.madein.beaconattitude.rest;

/**
 * Endpoint file names are appended to BASE_URL as path segments through
 * RestRequestBuilder.addUrlParam.
 */
public class RestAPI {

    /**
     * Constants shared by every request builder, so a change here affects all calls. The system
     * property backend.url points BASE_URL at another server, such as a local replacement.
     */
    public static final String AUTH_KEY = "";
    public static final String BASE_URL = System.getProperty("backend.url", "https://service.example/API");

    public static final String USER_LOGIN = "login.php";

    public static final String GET_BEACON_TEMPLATE = "get_beacon.php";
    public static final String GET_BEACON_TEXT = "getBeaconText.php";
    public static final String GET_BEACON_TEXT_REDIRECT = "get_beacon_text.php";
    public static final String GET_ALL_BEACON_TEMPLATE = "get_all_beacon.php";
    public static final String GET_URL_TEXT_REDIRECT = "get_url_text.php";
    public static final String GET_URL_TEMPLATE = "get_url.php";
    public static final String SET_URL_TEMPLATE = "set_url.php";

}
