/*
 * Application subclass that sets up process-wide services when the app starts. It starts a crash
 * reporter, then keeps the application context and builds the database helper, bitmap cache,
 * network, font, validation and REST helpers. Finally it records the screen size. Other classes
 * reach these through static fields and getters, so the values are null or zero until onCreate has
 * run. The bitmap cache is cleared in onTerminate.
 */
package it.madein.beaconattitude.app;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.view.Display;
import android.view.WindowManager;

import com.devs.acr.AutoErrorReporter;

import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.rest.RestCommunicator;
import it.madein.beaconattitude.utils.BitmapCacheManager;
import it.madein.beaconattitude.utils.FontUtil;
import it.madein.beaconattitude.utils.NetworkConnectionUtil;
import it.madein.beaconattitude.utils.Validation;

public class BeaconAttitudeApp extends Application {
    private static Context mContext;
    private static BitmapCacheManager mBitmapCacheManager;
    public static RestCommunicator restCommunicator;

    public static int mScreenWidth;
    public static int mScreenHeight;

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reports are set to be sent by email under a fixed subject. The reporter is started
        // before the rest of the setup.
        AutoErrorReporter.get( this )
        	.setEmailAddresses( "apps@vendor.example" )
        	.setEmailSubject( "Auto Crash Report" )
        	.start();

        // The application context is kept rather than an activity, so holding it statically keeps
        // no activity alive. AppPreferences reads preferences through getContext.
        mContext = getApplicationContext();

        // The DBManager instance is discarded, so only the effects of its constructor are kept.
        new DBManager(mContext);

        mBitmapCacheManager = new BitmapCacheManager(mContext);

        NetworkConnectionUtil.initializeNetworkConnectionUtil((ConnectivityManager) mContext
                                                                      .getSystemService(Context.CONNECTIVITY_SERVICE));

        FontUtil.setAssetManager(mContext);
        Validation.initialize(mContext);
        restCommunicator = new RestCommunicator();

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // The size is in pixels and is read once, so later rotation does not update mScreenWidth
        // or mScreenHeight.
        display.getSize(size);
        mScreenWidth = size.x;
        mScreenHeight = size.y;


    }

    /**
     * Returns the application context
     *
     * @return application context
     */
    public static Context getContext() {
        return mContext;
    }

    public static BitmapCacheManager getBitmapCacheManager() {
        return mBitmapCacheManager;
    }

    @Override
    public void onTerminate() {

        mBitmapCacheManager.clearCache();

        super.onTerminate();
    }
}
