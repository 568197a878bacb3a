package it.madein.beaconattitude.physicalweb;

/**
 * A scanned URL and, once the Physical Web Service has resolved it, its metadata.
 */
public class PwoMetadata {

    public String url;
    /**
     * The time of the scan, in milliseconds.
     */
    public long scanMillis;
    /**
     * Null until the service resolves the URL; PwsClient checks it to pick the callback.
     */
    public UrlMetadata urlMetadata;

    public PwoMetadata(String url, long scanMillis) {
        this.url = url;
        this.scanMillis = scanMillis;
    }

    /**
     * What the service read from the page.
     */
    public static class UrlMetadata {
        public String title;
        public String description;
        public String iconUrl;
    }
}
