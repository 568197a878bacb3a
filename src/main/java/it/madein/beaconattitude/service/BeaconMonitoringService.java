/*
 * Runs as a started service that scans for Bluetooth LE beacons in repeating cycles and posts a
 * notification for Eddystone-URL beacons. Each cycle runs a batched scan, stops it after
 * AppConstant.SCAN_DURATION and starts the next one 13 seconds later. Batch results become
 * BeaconModel objects. A known beacon notifies again only when its stored last time is old enough.
 * A new one first gets URL metadata from PwsClient, then either a server text lookup or a favicon
 * download, before the notification. DBManager is the shared record of seen beacons and supplies
 * the per-beacon number used as notification id and request code.
 */
package it.madein.beaconattitude.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.app.AppConstant;
import it.madein.beaconattitude.app.BeaconAttitudeApp;
import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.fragments.HomeFragment;
import it.madein.beaconattitude.model.BeaconModel;
import it.madein.beaconattitude.physicalweb.PwoMetadata;
import it.madein.beaconattitude.physicalweb.PwsClient;
import it.madein.beaconattitude.rest.ResponseElement;
import it.madein.beaconattitude.rest.RestRequestBuilder;
import it.madein.beaconattitude.rest.RunnableCallback;
import it.madein.beaconattitude.utils.NetworkConnectionUtil;
import it.madein.beaconattitude.utils.ResourceUtil;
import it.madein.beaconattitude.views.NotiIconView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeaconMonitoringService extends Service {

    private static String TAG = "BeaconMonitoringService";
    /**
     * Holds only the pending end-of-scan callback; stopScan removes everything queued on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Holds only the start of the next cycle, so it survives stopScan; onDestroy clears it.
     */
    private Handler mRestartHandler = new Handler();
    /**
     * True from startScan until stopScan; lets scanPeriodically ignore repeated start commands
     * while a cycle is scanning.
     */
    private boolean mIsScanning = false;
    /**
     * Static, assigned in onCreate and used by showEddystoneUrlNotification to post every
     * notification.
     */
    public static NotificationManager nm;
    ArrayList<BeaconModel> mNewModelList = new ArrayList<>();
    // Picasso holds its targets weakly, so the favicon targets are kept here until they finish.
    private final List<Target> mFavIconTargets = new ArrayList<>();
    /**
     * Used both to create the channel and by every notification builder, so the two must match or
     * notifications on API 26+ have no channel to post to.
     */
    private String NOTIFICATION_CHANNEL_ID = "com.beaconattidue.notification";



    /**
     * Below API 26 the service goes to the foreground with id 1 and an empty notification; on API
     * 26+ only the channel is created here. nm is set before any start command can reach the
     * notification code.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(1, new Notification());
        }
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    private void startMyOwnForeground() {
        createNotificationChannel();
    }
    /**
     * Importance is fixed at creation; a later call with the same id does not change it on an
     * existing install.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            channel.setLightColor(Color.BLUE);
            // Private visibility hides the notification content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG,"onStartCommand()");
        Log.e("BeaconAttitude","BeaconMonitoringService::onStartCommand");
        scanPeriodically();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG,"onDestroy()");
        // Ends the scan and the pending stop and restart of the cycle.
        stopScan();
        mRestartHandler.removeCallbacksAndMessages(null);
        // Drops the cached favicon bitmaps that showEddystoneUrlNotification and getFavIcon read.
        BeaconAttitudeApp.getBitmapCacheManager().clearCache();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * One cycle lasts SCAN_DURATION of scanning plus a 13000 ms pause. For example, if
     * SCAN_DURATION were 10000, scans would start at 0, 23000, 46000 ms and so on. The restart
     * path calls back into this method, which starts the next scan.
     */
    private void scanPeriodically() {
        if(mIsScanning)
            return;
        Log.e("BeaconAttitude","BeaconMonitoringService::scanPeriodically");
        startScan();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // No restart is scheduled when no scan is active at that point, which ends the
                // cycle.
                if(mIsScanning) {
                    stopScan();
                    // This uses mRestartHandler rather than mHandler. That matters because stopScan
                    // clears every pending mHandler callback, and on mHandler the restart would be
                    // removed along with them.
                    mRestartHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            scanPeriodically();
                        }
                    }, 13000);
                }
            }
        }, AppConstant.SCAN_DURATION);
    }

    /**
     * Low-latency mode with a 1000 ms report delay delivers results in batches through
     * onBatchScanResults about once a second, with hardware batching off. The single filter sets
     * no service UUID, so it does not narrow results by service.
     */
    private void startScan() {
        Log.i(TAG,"Inside srart running");

        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build();
        List<ScanFilter> filters = new ArrayList<>(); filters.add(new ScanFilter.Builder().setServiceUuid(null).build());
        if(ResourceUtil.isBluetoothEnabled()) {
            scanner.startScan(filters, settings, scanCallback);
        }
        // Set even when Bluetooth is off, so the stop and restart timers still run and the next
        // cycle checks Bluetooth again.
        mIsScanning = true;
    }

    private void stopScan() {
        // Removing the mHandler callbacks first also cancels the scheduled end of the current scan
        // when stopScan is called from elsewhere, such as onDestroy.
        mHandler.removeCallbacksAndMessages(null);
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        if(scanner != null){
            scanner.stopScan(scanCallback);
        }
        mIsScanning = false ;
    }

    /**
     * Only batched results are handled, matching the report delay set in startScan.
     */
    private ScanCallback scanCallback = new ScanCallback() {

        @Override public void onScanResult(int callbackType, ScanResult result) {
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // A whole batch is ignored while HomeFragment.mIsOpened is true.
            if(HomeFragment.mIsOpened)
                return;
            mNewModelList.clear();
            for(ScanResult result : results) {
                final BeaconModel newModel = BeaconModel.makeNewModel(result);
                if(newModel.isUuidBABeacon() == true) {
                    continue;
                }

                // only Eddystone URL beacons are handled
                if(newModel.type != AppConstant.TYPE_EDDYSTONE_URL)
                    continue;

                // A known beacon never reaches metadata resolution again. Its last time is updated
                // on every sighting, even one that does not notify. So it notifies again only
                // after a gap in sightings longer than BEACON_ELAPSED_TIME. For example, if that
                // limit were 60000 ms and the beacon was last seen 90000 ms ago, it notifies once,
                // and the update then resets the gap.
                if(DBManager.getInstance().isBeaconExist(newModel)) {
                    long lastTime = DBManager.getInstance().getLastTime(newModel.eddystoneURL);
                    // The mIsOpened check repeats here because the fragment can open while the
                    // batch is being processed.
                    if(Calendar.getInstance().getTimeInMillis() - lastTime > AppConstant.BEACON_ELAPSED_TIME && !HomeFragment.mIsOpened) {
                            showEddystoneUrlNotification(newModel);
                    }
                    DBManager.getInstance().updateLastTime(newModel.eddystoneURL);

                    continue;
                }

                // Resolution is asynchronous. The beacon is stored only later, by getFavIcon or
                // notification code, so it stays unknown in the meantime. On onErrorReceived
                // nothing is stored, and the beacon is resolved again on a later batch.
                PwsClient.ResolveScanCallback callback = new PwsClient.ResolveScanCallback() {
                    @Override
                    public void onUrlMetadataReceived(PwoMetadata pwoMetadata) {
                        newModel.webTitle = pwoMetadata.urlMetadata.title;
                        newModel.webDescription = pwoMetadata.urlMetadata.description;
                        newModel.favIconUrl = pwoMetadata.urlMetadata.iconUrl;

                        if (newModel.isAttitudeBeacon()) {
                            onGetUrlAttitudeText(newModel);
                        } else {
                            getFavIcon(newModel);
                        }
                    }

                    @Override
                    public void onUrlMetadataAbsent(PwoMetadata pwo) {
                        // Without metadata, placeholder strings from resources stand in for title
                        // and description, and favIconUrl keeps whatever makeNewModel set.
                        newModel.webTitle = BeaconAttitudeApp.getContext().getString(R.string.str_no_web_title);
                        newModel.webDescription = BeaconAttitudeApp.getContext().getString(R.string.str_no_web_description);
                        if (newModel.isAttitudeBeacon()) {
                            onGetUrlAttitudeText(newModel);
                        } else {
                            getFavIcon(newModel);
                        }
                    }

                    @Override
                    public void onErrorReceived() {
                    }
                };

                PwoMetadata pwo = new PwoMetadata(newModel.eddystoneURL, 0);
                PwsClient.getInstance(BeaconMonitoringService.this)
                        .findUrlMetadata(pwo, callback, TAG);
            }
        }

        @Override public void onScanFailed(int errorCode) { }
    };

    /**
     * When offline it returns before any request and stores nothing, so the scanned beacon stays
     * unknown and is tried again on a later batch. The server reply can yield several models, one
     * per entry. Each copies the scanned beacon's fields and takes text, URL, template, title and
     * description from its own entry.
     */
    private void onGetUrlAttitudeText(final BeaconModel model) {
        if(!NetworkConnectionUtil.isOnline()) {
            return;
        }

        RunnableCallback callback = new RunnableCallback() {
            @Override
            public void finish(ResponseElement response) {
                // purchase_count limits how many data entries are used, clamped to the array
                // length. For example, "5" with 3 entries uses 3. An empty string uses none.
                if (response.getStatusCode().equalsIgnoreCase("true")) {
                    int count = 0;
                    if (!TextUtils.isEmpty(response.getString("purchase_count"))) {
                        count = Integer.valueOf(response.getString("purchase_count"));
                    }
                    JSONArray jsonArray = response.getJsonArray("data");
                    if (count >= jsonArray.length()){
                        count = jsonArray.length();
                    }
                    for (int i = 0; i < count; i++) {
                        try {
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            BeaconModel newModel = new BeaconModel();
                            newModel.beaconID = model.beaconID;
                            newModel.beaconNumber = model.beaconNumber;
                            newModel.distance = model.distance;
                            newModel.eddystoneInstance = model.eddystoneInstance;
                            newModel.eddystoneUID = model.eddystoneUID;
                            newModel.isPinned = model.isPinned;
                            newModel.lastTime = model.lastTime;
                            newModel.macAddress = model.macAddress;
                            newModel.major = model.major;
                            newModel.minor = model.minor;
                            newModel.name = model.name;
                            newModel.number = model.number;
                            newModel.rssi = model.rssi;
                            newModel.tlmBatteryLevel = model.tlmBatteryLevel;
                            newModel.tlmElapsedTime = model.tlmElapsedTime;
                            newModel.tlmTemperature = model.tlmTemperature;
                            newModel.tlmTransmissions = model.tlmTransmissions;
                            newModel.tlmVersion = model.tlmVersion;
                            newModel.txPower = model.txPower;
                            newModel.type = model.type;
                            newModel.uuid = model.uuid;
                            newModel.webDescription = model.webDescription;
                            newModel.webTitle = model.webTitle;
                            newModel.eddystoneURL = model.eddystoneURL;
                            newModel.attitudeText = jObject.getString("text");
                            // The URL key is 1-based, so entry 0 reads "url1" and entry 1 reads
                            // "url2". The favicon is expected at that URL plus "/favicon.png".
                            newModel.eddystoneURL = jObject.getString("url" + (i + 1));
                            newModel.favIconUrl = newModel.eddystoneURL  + "/favicon.png";
                            if (!TextUtils.isEmpty(jObject.getString("template"))) {
                                newModel.templateType = Integer.valueOf(jObject.getString("template"));
                            }
                            // Template 0 means the notification opens the redirect URL instead of
                            // the beacon URL.
                            if (newModel.templateType == 0) {
                                newModel.customUrl = jObject.getString("redirect");
                            }
                            newModel.webTitle = jObject.getString("title");
                            newModel.webDescription = jObject.getString("description");
                            // Only entries not already known to DBManager are stored and sent on
                            // to the favicon step. A failing entry, such as one with a missing
                            // key, is skipped without affecting the others.
                            if (!DBManager.getInstance().isBeaconExist(newModel)) {
                                DBManager.getInstance().addNewBeacon(newModel);
                                getFavIcon(newModel);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        };

        RestRequestBuilder request = new RestRequestBuilder();
        request.addUrlParam("getBeaconText.php");
        request.addParam("idBeacon", model.beaconID);
        request.sendPostRequest(callback);

    }


    /**
     * Same reply handling as onGetUrlAttitudeText, but each entry overwrites the passed model and
     * posts a notification at once. With several entries, the model ends up holding the last
     * entry's values. The notification id follows the entry URL, since it comes from
     * getBeaconNumber(eddystoneURL).
     */
    private void onGetBeaconText(final BeaconModel model) {
        if(!NetworkConnectionUtil.isOnline()) {
            return;
        }

        RunnableCallback callback = new RunnableCallback() {
            @Override
            public void finish(ResponseElement response) {
                if (response.getStatusCode().equalsIgnoreCase("true")) {
                    int count = 0;
                    if (!TextUtils.isEmpty(response.getString("purchase_count"))) {
                        count = Integer.valueOf(response.getString("purchase_count"));
                    }
                    JSONArray jsonArray = response.getJsonArray("data");
                    if (count >= jsonArray.length()){
                        count = jsonArray.length();
                    }
                    for (int i = 0; i < count; i++) {
                        try {
                            JSONObject jObject = jsonArray.getJSONObject(i);
                            model.attitudeText = jObject.getString("text");
                            // Here the template must parse as an integer and "redirect" must be
                            // present. Otherwise the entry throws and is skipped.
                            model.templateType = Integer.parseInt(jObject.getString("template"));
                            model.eddystoneURL = jObject.getString("url" + (i + 1));
                            model.customUrl = jObject.getString("redirect");
                            showEddystoneUrlNotification(model);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        };

        RestRequestBuilder request = new RestRequestBuilder();
        request.addUrlParam("get_beacon_text.php");
        request.addParam("idBeacon", model.beaconID);
        request.sendPostRequest(callback);

    }

    /**
     * The model is stored before any notification, so getBeaconNumber can find it later. The
     * notification is posted right away when there is no favicon URL or the icon is already in the
     * memory cache. Otherwise it waits for the download and is posted only if the download
     * succeeds.
     */
    private void getFavIcon(final BeaconModel newModel) {

        if(!DBManager.getInstance().isBeaconExist(newModel)) {
            DBManager.getInstance().addNewBeacon(newModel);
        }

        if(newModel.favIconUrl.isEmpty())
            showEddystoneUrlNotification(newModel);
        else if (BeaconAttitudeApp.getBitmapCacheManager().getBitmapFromMemCache(newModel.favIconUrl) != null)
            showEddystoneUrlNotification(newModel);
        else {
            // The Target is kept in mFavIconTargets until one of its callbacks has run, so it
            // is not garbage-collected before loading finishes.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    mFavIconTargets.remove(this);
                    showEddystoneUrlNotification(newModel);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // A failed download removes the target and posts no notification for this
                    // beacon.
                    mFavIconTargets.remove(this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            mFavIconTargets.add(target);
            Picasso.get().load(newModel.favIconUrl).into(target);
        }

    }

    /**
     * The large icon comes from the memory cache and is passed to NotiIconView even when the cache
     * has no entry for the URL.
     */
    public void showEddystoneUrlNotification(BeaconModel model) {
        if(!DBManager.getInstance().isBeaconExist(model)) {
            DBManager.getInstance().addNewBeacon(model);
        }

        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Bitmap largeIcon = BeaconAttitudeApp.getBitmapCacheManager().getBitmapFromMemCache(model.favIconUrl);
        Bitmap finalIcon = NotiIconView.GetBitmapOfNotificationIcon(LayoutInflater.from(BeaconAttitudeApp.getContext()), largeIcon);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(BeaconAttitudeApp.getContext(), NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.noti_icon)
                .setLargeIcon(finalIcon)
                .setContentTitle(model.webTitle).setContentText(model.eddystoneURL)
                .setSubText(model.webDescription)
                .setVibrate(new long[]{100, 100, 100})
                .setSound(null)
                .setAutoCancel(true);

        Intent notificationIntent = new Intent(BeaconAttitudeApp.getContext(), MainActivity.class);
        notificationIntent.putExtra("EK_FROM_NOTIFICATION", true);
        // Attitude beacons on template 0 open their redirect URL, all others their Eddystone URL.
        // The title extra is the attitude text only for attitude beacons.
        if(model.isAttitudeBeacon() && model.templateType == 0) {
            notificationIntent.putExtra("EK_EDDYSTONE_URL", model.customUrl);
        }
        else {
            notificationIntent.putExtra("EK_EDDYSTONE_URL", model.eddystoneURL);
        }

        if(model.isAttitudeBeacon()) {
            notificationIntent.putExtra("EK_EDDYSTONE_TITLE", model.attitudeText);
        }
        else {
            notificationIntent.putExtra("EK_EDDYSTONE_TITLE", AppConstant.DEFAULT_TITLE);
        }

        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity at the top of the task instead
        // of stacking a new one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The beacon number serves both as request code and as notification id. Different beacons
        // therefore get separate notifications and pending intents. A repeat for the same beacon
        // replaces its earlier notification, and FLAG_UPDATE_CURRENT swaps in the new extras.
        PendingIntent notificationPIntent = PendingIntent.getActivity(BeaconAttitudeApp.getContext(),
                DBManager.getInstance().getBeaconNumber(model.eddystoneURL), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(notificationPIntent);
        nm.notify(DBManager.getInstance().getBeaconNumber(model.eddystoneURL), notificationBuilder.build());
    }

}
