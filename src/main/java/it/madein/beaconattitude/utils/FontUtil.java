/*
 * Applies bundled font files from the app assets to TextViews, together with a text size. All
 * loads go through one static AssetManager, which setAssetManager must fill before any setFont_
 * method runs. Each setFont_ method builds a fresh Typeface from its asset path on every call,
 * with no caching, and hands it to setTextAttributes. The FONT_..._SIZE values are meant for the
 * fontSize parameter, which setTextAttributes halves.
 */
package it.madein.beaconattitude.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Utility class for fonts
 */
public class FontUtil {

    /**
     * These paths are relative to the assets root, as Typeface.createFromAsset expects, and each
     * file must exist there or that call throws.
     */
    public static String Font_AvenirBlack = "fonts/Avenir-Black.ttf";
    public static String Font_AvenirBook = "fonts/Avenir-Book.ttf";
    public static String Font_AvenirHeavy = "fonts/Avenir-Heavy.ttf";
    public static String Font_AvenirLight = "fonts/Avenir-Light.ttf";
    public static String Font_AvenirMedium = "fonts/Avenir-Medium.ttf";
    public static String Font_AvenirRoman = "fonts/Avenir-Roman.ttf";
    public static String Font_VerdanaRegular = "fonts/verdana_regular.ttf";
    public static String Font_VerdanaBold = "fonts/verdana_bold.ttf";

    /**
     * These numbers are passed as fontSize and halved when used, so 46 ends up as 23 scaled
     * pixels.
     */
    public static int FONT_LOGIN_BUTTON_SIZE = 46;
    public static int FONT_HEADER_SIZE = 60;
    public static int FONT_NAV_SIZE = 40;
    public static int FONT_NAV_TRADE_SIZE = 30;
    public static int FONT_TITLE1_SIZE = 32;
    public static int FONT_TITLE2_SIZE = 24;
    public static int FONT_ABOUT_SIZE = 34;
    public static int FONT_DESC1_SIZE = 28;
    public static int FONT_DESC2_SIZE = 24;
    public static int FONT_MESSAGE_SIZE = 32;
    public static int FONT_LOGIN1_SIZE = 40;
    public static int FONT_LOGIN2_SIZE = 30;
    public static int FONT_TEMPL_OPTION1_SIZE = 34;
    public static int FONT_TEMPL_OPTION2_SIZE = 30;
    public static int FONT_TEMPL_TITLE_SIZE = 50;
    public static int FONT_TEMPL_COMMENT_SIZE = 26;
    public static int FONT_TEMPL_COMMENT1_SIZE = 38;
    public static int FONT_TEMPL_COMMENT2_SIZE = 22;
    public static int FONT_TEMPL_ATTITUDE_TEXT_SIZE = 40;
    public static int FONT_TEMPL_WEB_TITLE_SIZE = 32;
    public static int FONT_TEMPL_WEB_DESC_SIZE = 28;
    public static int FONT_TEMPL_REDIRECT_SIZE = 40;
    public static int FONT_LINK_SIZE = 30;
    public static int FONT_TEMPL_BUTTON_SIZE = 34;
    public static int FONT_TEMPL_URL_SIZE = 40;

    /**
     * Because this field is static and shared, the last setAssetManager call decides which
     * context's assets every later font load reads.
     */
    public static AssetManager assetManager;

    public static void setAssetManager(Context context) {
        assetManager = context.getAssets();
    }

    public static void setFont_AvenirBlack(TextView object, int fontSize) {
        // The font is read from assets again on each call; the same pattern repeats for every font
        // below.
        Typeface typeFace = Typeface.createFromAsset(assetManager, Font_AvenirBlack);
        setTextAttributes(object, typeFace, fontSize);
    }

    public static void setFont_AvenirBook(TextView object, int fontSize) {
        Typeface typeFace = Typeface.createFromAsset(assetManager, Font_AvenirBook);
        setTextAttributes(object, typeFace, fontSize);
    }

    public static void setFont_AvenirHeavy(TextView object, int fontSize) {
        Typeface typeFace = Typeface.createFromAsset(assetManager, Font_AvenirHeavy);
        setTextAttributes(object, typeFace, fontSize);
    }

    public static void setFont_AvenirMedium(TextView object, int fontSize) {
        Typeface typeFace = Typeface.createFromAsset(assetManager, Font_AvenirMedium);
        setTextAttributes(object, typeFace, fontSize);
    }

    public static void setFont_AvenirLight(TextView object, int fontSize) {
        Typeface typeFace = Typeface.createFromAsset(assetManager, Font_AvenirLight);
        setTextAttributes(object, typeFace, fontSize);
    }

    public static void setFont_AvenirRoman(TextView object, int fontSize) {
        Typeface typeFace = Typeface.createFromAsset(assetManager, Font_AvenirRoman);
        setTextAttributes(object, typeFace, fontSize);
    }

    public static void setFont_VerdanaBold(TextView object, int fontSize) {
        Typeface typeFace = Typeface.createFromAsset(assetManager, Font_VerdanaBold);
        setTextAttributes(object, typeFace, fontSize);
    }

    public static void setFont_VerdanaRegular(TextView object, int fontSize) {
        Typeface typeFace = Typeface.createFromAsset(assetManager, Font_VerdanaRegular);
        setTextAttributes(object, typeFace, fontSize);
    }

    public static void setTextAttributes(TextView object, Typeface typeFace, int fontSize) {
        object.setTypeface(typeFace);
        // Integer division drops the remainder before the float overload is called, so an odd size
        // such as 25 becomes 12, not 12.5. This overload of setTextSize treats the value as scaled
        // pixels (sp).
        object.setTextSize(fontSize / 2);
    }
}
