/*
 * A progress dialog that replaces the standard content with the dialog_progress layout in onCreate
 * and shows no title bar.
 */
package it.madein.beaconattitude.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import it.madein.beaconattitude.R;

public class UTProgressDialog extends ProgressDialog {

    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_progress);
    }

    public UTProgressDialog(Context context) {
        super(context);
        mContext = context;
        // The feature must be requested before content is set, and the content is set only later
        // in onCreate. Calling it in the constructor therefore meets that order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setCancelable(false);

    }

    /**
     * Unlike the one-argument constructor, this one keeps the theme's window background and lets
     * the caller choose whether the dialog can be cancelled.
     */
    public UTProgressDialog(Context context, boolean isCancelable) {
        super(context);
        mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(isCancelable);
    }
}
