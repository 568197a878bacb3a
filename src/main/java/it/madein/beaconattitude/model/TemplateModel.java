/*
 * Holds one template's display data and takes a beacon ID and number out of its Eddystone URL.
 * parseKey lowercases the URL only to match it against two pattern constants, then cuts the
 * original text after "://" and after the first "/" that follows. The first four characters of
 * that key become beaconID and the next two become beaconNumber. Callers fill the public fields
 * directly.
 */
package it.madein.beaconattitude.model;

import android.graphics.Bitmap;

import it.madein.beaconattitude.app.AppConstant;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data model for a Generic Template
 */
public class TemplateModel {
    // Generic fields
    public String eddystoneUrl = "";
    public String beaconID = "";
    /**
     * -1 means no number has been parsed yet; parseKey only ever sets 1, 2 or 3.
     */
    public int beaconNumber = -1;
    public String faviconUrl = "";
    public Bitmap avatar = null;
    public String text = "";
    public String customUrl = "";
    public String title = "";
    public String description = "";

    /**
     * The constructor does not set this, so it starts at 0.
     */
    public int type;

    // Template 1 fields
    public String template1_imageUrl = "";
    public Bitmap template1_image = null;
    public String template1_text = "";

    //Template 2 fields
    public String template2_html = "";
    public String template2_css = "";

    //Template 3 fields
    public String template3_contact = "";


    public boolean parseKey(){
        Pattern attitudePattern = Pattern.compile(AppConstant.ATTITUDE_NAME_PATTERN1);
        Pattern attitudeSlashPattern = Pattern.compile(AppConstant.ATTITUDE_NAME_PATTERN2);
        Matcher attitudeMatcher = attitudePattern.matcher(eddystoneUrl.toLowerCase());
        Matcher attitudeSlashMatcher = attitudeSlashPattern.matcher(eddystoneUrl.toLowerCase());
        if(attitudeMatcher.matches() || attitudeSlashMatcher.matches()) {
            String rawURL = eddystoneUrl.substring(eddystoneUrl.indexOf("://") + 3);
            String URLKey = rawURL.substring(rawURL.indexOf("/") + 1);
            String id = URLKey.substring(0, 4);
            // A key shorter than six characters throws StringIndexOutOfBoundsException here, which
            // the catch below does not handle.
            String customBeaconNumberStr = URLKey.substring(4, 6);
            int customBeaconNumber;
            try {
                customBeaconNumber = Integer.parseInt(customBeaconNumberStr);
                // An out-of-range or unparseable number leaves both fields unchanged and returns
                // false.
                if (customBeaconNumber > 0 && customBeaconNumber < 4) {
                    beaconNumber = customBeaconNumber;
                    beaconID = id;
                    return true;
                }
            } catch(NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public TemplateModel(){
        eddystoneUrl = "https://uuid.it/aaat1";
        beaconID = "";
        beaconNumber = -1;
        faviconUrl = "";
        avatar = null;
        text = "";
        customUrl = "";
        title = "";
        description = "";

        // Template 1 fields
        template1_imageUrl = "";
        template1_image = null;
        template1_text = "";

        //Template 2 fields
        template2_html = "";
        template2_css = "";

        //Template 3 fields
        template3_contact = "";
    }
}
