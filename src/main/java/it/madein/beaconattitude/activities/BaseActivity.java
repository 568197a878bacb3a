package it.madein.beaconattitude.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base class of the app's plain activities.
 */
public class BaseActivity extends AppCompatActivity {
}
