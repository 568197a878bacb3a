package it.madein.beaconattitude.fragments;

import android.content.Context;

import it.madein.beaconattitude.activities.MainActivity;
import it.madein.beaconattitude.dialog.UTProgressDialog;

import me.yokeyword.fragmentation.SupportFragment;

/**
 * Base of every screen: keeps the hosting MainActivity and a progress dialog, both set when the
 * fragment is attached.
 */
public class BaseFragment extends SupportFragment {

    protected MainActivity mActivity;
    protected UTProgressDialog dlg_progress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        mActivity = (MainActivity) context;
        // Each attach creates a new progress dialog for the new context.
        dlg_progress = new UTProgressDialog(context);
    }
}
