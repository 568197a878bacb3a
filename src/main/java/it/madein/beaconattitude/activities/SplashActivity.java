package it.madein.beaconattitude.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import it.madein.beaconattitude.R;
import it.madein.beaconattitude.database.DBManager;
import it.madein.beaconattitude.utils.FontUtil;
import it.madein.beaconattitude.utils.ResourceUtil;

import java.util.ArrayList;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        TextView txt_mark = findViewById(R.id.txt_mark);

        FontUtil.setFont_AvenirHeavy(txt_mark, FontUtil.FONT_NAV_TRADE_SIZE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The check runs on every resume, so after the permission dialog closes and the activity
        // resumes it checks again and then continues, whatever the answer.
        verifyPermissions(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending start of MainActivity is dropped; the next resume posts it again.
        mHandler.removeCallbacksAndMessages(null);
    }

    private final Handler mHandler = new Handler();
    private boolean mIsRequested = false;

    private static final int PERMISSION_REQUEST_CODE_FOR_PERMISSION = 1;
    /**
     * This array must list the same five permissions that verifyPermissions checks, or one of
     * them is never asked for.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    public void verifyPermissions(Activity activity) {
        int permissionCamera = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int permissionWriteExternal = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionReadExternal = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        int permissionFineLocation = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarseLocation = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        // If any of the five is missing, all five are requested together, once. The splash screen
        // waits and, on the next resume, continues with what was granted.
        if ((permissionCamera != PackageManager.PERMISSION_GRANTED
                || permissionWriteExternal != PackageManager.PERMISSION_GRANTED
                || permissionReadExternal != PackageManager.PERMISSION_GRANTED
                || permissionFineLocation != PackageManager.PERMISSION_GRANTED
                || permissionCoarseLocation != PackageManager.PERMISSION_GRANTED) && !mIsRequested) {
            mIsRequested = true;
            ActivityCompat.requestPermissions(activity, PERMISSIONS, PERMISSION_REQUEST_CODE_FOR_PERMISSION);
        } else {
            // After 2 seconds the cache directory, app cache data and all stored beacons are
            // deleted, and then MainActivity opens. A pause cancels this, and the next resume
            // posts it again.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ResourceUtil.deleteCacheDirectory();
                    ResourceUtil.deleteAppCacheData();
                    DBManager.getInstance().deleteAllBeacons();

                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.in_left, R.anim.out_left);
                    finish();
                }
            }, 2000);
        }
    }

    /*check which permission is needed*/
    private ArrayList<String> getNeededPermissionArray() {
        ArrayList<String> list = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            list.add(Manifest.permission.CAMERA);
        }

        return list;
    }
}
